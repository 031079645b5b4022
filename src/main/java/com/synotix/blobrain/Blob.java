package com.synotix.blobrain;

/**
 * A movable sprite positioned by its center. Its geometry comes from a TileBitmap.
 */
public class Blob {

	public int left, top, width, height;
	public short[] triangles;
	public int[] colors;
	public int kind, frame;
	public boolean locked, animating;

	public int centerX, centerY;
	public int prevLeft, prevTop;

	public int animX, animY;
	public int startX, startY, targetX, targetY;
	public int duration;
	public long startTime;

	public boolean active;
	public int offsetX, offsetY;
	public boolean flipped;
	public int scaleX, scaleY;

	public Blob(int kind, TileBitmap tile) {
		width = tile.getWidth();
		height = tile.getHeight();
		triangles = tile.getData();
		colors = tile.getRowOffsets();
		this.kind = kind;
		frame = 0;
		locked = false;
		animating = false;
	}

	/**
	 * Saves the previous corner, advances any running animation, then recomputes the corner from
	 * the center. Both axes use half the width, so the blob is treated as square.
	 */
	public void update() {
		prevLeft = left;
		prevTop = top;
		if (animating) {
			long t = System.currentTimeMillis() - startTime;
			// Clamping makes the last frame land exactly on the target and ends the animation. A
			// zero duration also lands on the target in the first update.
			if (t >= duration) {
				t = duration;
				animating = false;
			}
			// smoothstep easing
			float f = (float) t / duration, f2 = f * f;
			// Smoothstep 3f² − 2f³: at f=0.5 this gives 0.5, starting and ending with zero speed.
			float smooth = (3f - 2f * f) * f2;
			animX = startX + (int) ((targetX - startX) * smooth);
			animY = startY + (int) ((targetY - startY) * smooth);
		}
		int w2 = width >> 1;
		centerX = animX;
		centerY = animY;
		left = centerX - w2;
		top = centerY - w2;
	}

	public void moveTo(int x, int y) {
		animX = x;
		animY = y;
	}

	public void animateTo(int x, int y, int duration) {
		targetX = x;
		targetY = y;
		// The start point is the center from the last update, not any moveTo target set since.
		startX = centerX;
		startY = centerY;
		startTime = System.currentTimeMillis();
		this.duration = duration;
		animating = true;
	}

}
