/*
 * Holds one cell's type code, its column and row, and x and y, which the three-argument
 * constructor leaves at zero.
 */
package com.synotix.blobrain;

public class ShapeCell {

	public int col, row;
	public int type;
	public int x, y;

	public ShapeCell(int type, int col, int row) {
		this.col = col;
		this.row = row;
		this.type = type;
	}

	public ShapeCell(int type, int col, int row, int x, int y) {
		this.col = col;
		this.row = row;
		this.type = type;
		this.x = x;
		this.y = y;
	}
}
