/*
 * Owns a fixed set of thirteen FadingSprite labels and forwards show, hide and draw calls to them
 * by index. Most labels are built from a drawable and the width w. Indices 2, 9, 10 and 11 come
 * from the boolean constructor with no drawable, and index 12 gets the line separator image
 * through init.
 */
package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class LabelSet {

	/**
	 * Static, so each new LabelSet replaces the array that every instance reads.
	 */
	private static FadingSprite[] labels;

	public LabelSet(Resources res, int w) {
		labels = new FadingSprite[13];
		labels[0] = new FadingSprite(res, R.drawable.lbl_start, w);
		labels[1] = new FadingSprite(res, R.drawable.lbl_success, w);
		labels[2] = new FadingSprite(false);
		labels[3] = new FadingSprite(res, R.drawable.lbl_tryagain, w);
		labels[4] = new FadingSprite(res, R.drawable.lbl_notbad, w);
		labels[5] = new FadingSprite(res, R.drawable.lbl_correct, w);
		labels[6] = new FadingSprite(res, R.drawable.lbl_great, w);
		labels[7] = new FadingSprite(res, R.drawable.lbl_perfect, w);
		labels[8] = new FadingSprite(res, R.drawable.lbl_awesome, w);
		labels[9] = new FadingSprite(false);
		labels[10] = new FadingSprite(false);
		labels[11] = new FadingSprite(true);
		labels[12] = new FadingSprite(true);
		labels[12].init(
				BitmapFactory.decodeResource(res, R.drawable.lineseparator),
				w, false);
	}

	public FadingSprite getLabel(int idx) {
		return labels[idx];
	}

	/**
	 * Hides every label at once: each one stops its fade.
	 */
	public void hideAll() {
		for (FadingSprite label : labels) {
			label.stopFade();
		}
	}

	/**
	 * Starts the label's fade with a fixed duration of 1500; showWithDuration lets the caller pick
	 * the duration.
	 */
	public void show(int idx, int y) {
		labels[idx].startFade(y, 1500L);
	}
	
	public void showWithDuration(int idx, int y, long duration) {
		labels[idx].startFade(y, duration);
	}

	public void draw(Canvas canvas) {
		for (FadingSprite label : labels) {
			label.draw(canvas);
		}
	}

}
