package com.synotix.blobrain;

/**
 * One cell of a shape: a packed code and a position offset, plus optional animation frame data.
 */
public class ShapeCell {

	public int dx, dy;
	public int code;
	public int frameIndex, frameCount;

	public ShapeCell(int code, int dx, int dy) {
		this.dx = dx;
		this.dy = dy;
		this.code = code;
	}

	public ShapeCell(int code, int dx, int dy, int frameIndex, int frameCount) {
		this.dx = dx;
		this.dy = dy;
		this.code = code;
		this.frameIndex = frameIndex;
		this.frameCount = frameCount;
	}
}
