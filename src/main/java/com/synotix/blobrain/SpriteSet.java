/*
 * Holds a sprite's image, pixel array, cut frames and overlay bitmap together.
 */
package com.synotix.blobrain;

import android.graphics.Bitmap;

public class SpriteSet {

	public Bitmap image;
	public int[] pixels;
	public Bitmap[] frames;
	public Bitmap overlay;

}
