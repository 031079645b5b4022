/*
 * Groups a shape's cells with flags saying whether it may be rotated or mirrored.
 */
package com.synotix.blobrain;

public class Shape {

	public boolean canRotate, canMirror;
	public ShapeCell[] cells;

	public Shape(boolean canRotate, boolean canMirror, ShapeCell[] cells) {
		super();
		this.canRotate = canRotate;
		this.canMirror = canMirror;
		this.cells = cells;
	}

	/**
	 * This one-argument form allows both rotation and mirroring.
	 */
	public Shape(ShapeCell[] cells) {
		super();
		this.canRotate = true;
		this.canMirror = true;
		this.cells = cells;
	}
}
