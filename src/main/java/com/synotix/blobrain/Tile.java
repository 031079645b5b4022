/*
 * Holds one blob's image data, its position and a timed move. place and moveTo set the point
 * directly, and animateTo starts an eased move from the current point. update, called each frame,
 * advances the move and recomputes the centre and the drawing corner, keeping the previous corner
 * in prevX and prevY.
 */
package com.synotix.blobrain;

public class Tile {

	public int drawX, drawY, width, height;
	public short[] runs;
	public int[] rowStarts;
	public int type, frame;
	public boolean netted, animating;

	public int x, y;
	public int prevX, prevY;

	public int animX, animY;
	public int startX, startY, targetX, targetY;
	public int duration;
	public long startTime;

	public boolean active;
	public int offsetX, offsetY;
	public boolean flipped;
	public int scaleX, scaleY;

	public boolean matched, dirty;
	public int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
	public int gridX, gridY;

	public Tile(int kind, TileBitmap tile) {
		width = tile.getWidth();
		height = tile.getHeight();
		runs = tile.getData();
		rowStarts = tile.getRowOffsets();
		this.type = kind;
		frame = 0;
		netted = false;
		animating = false;
	}

	public void update() {
		prevX = drawX;
		prevY = drawY;
		if (animating) {
			long t = System.currentTimeMillis() - startTime;
			if (t >= duration) {
				t = duration;
				animating = false;
			}
			// smoothstep easing
			float f = animating ? (float) t / duration : 1f, f2 = f * f;
			float smooth = (3f - 2f * f) * f2;
			animX = startX + (int) ((targetX - startX) * smooth);
			animY = startY + (int) ((targetY - startY) * smooth);
		}
		int w2 = width >> 1;
		x = animX;
		y = animY;
		drawX = x - w2;
		drawY = y - w2;
	}

	/**
	 * Puts the blob at (x, y) at once; the next update recomputes its corner from there. The point
	 * is kept in gridX and gridY.
	 */
	public void place(int x, int y) {
		animating = false;
		gridX = animX = x;
		gridY = animY = y;
	}

	public void moveTo(int x, int y) {
		animX = x;
		animY = y;
	}

	/**
	 * The move starts from x and y as update last computed them, not from animX and animY.
	 */
	public void animateTo(int x, int y, int duration) {
		targetX = x;
		targetY = y;
		startX = this.x;
		startY = this.y;
		startTime = System.currentTimeMillis();
		this.duration = duration;
		animating = true;
	}

}
