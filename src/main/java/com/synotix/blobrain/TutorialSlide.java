/*
 * Holds a slide's image resource, its bitmap while loaded, and caption lines.
 */
package com.synotix.blobrain;

public class TutorialSlide {
	public int imageRes;
	public android.graphics.Bitmap image;
	public String[] lines;
	
	public TutorialSlide(int imageRes, String[] lines) {
		this.imageRes = imageRes;
		this.lines = lines;
	}
}
