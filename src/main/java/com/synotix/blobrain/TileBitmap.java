/*
 * Lazily turns a bitmap resource into run-length encoded rows, keeping only each pixel's low 8
 * bits, which is its blue channel. Each getter triggers load on first use. release drops the run
 * data, so the next getter decodes the bitmap again. setHalfHeight only affects a load made after
 * it is called, and then samples every second source row.
 */
package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class TileBitmap {

	
	private Resources resources;
	private int resourceId;
	/**
	 * All rows' run words stored back to back; rowStarts[i] is the index of row i's first word.
	 */
	private short[] runData;
	private int[] rowStarts;
	private boolean halfHeight;
	private int width;
	private int height;
	
	public TileBitmap(Resources resources, int resourceId) {
		this.resources = resources;
		this.resourceId = resourceId;
		this.halfHeight = false;
	}
	
	public void setHalfHeight(boolean halfHeight) {
		this.halfHeight = halfHeight;
	}
	public short[] getData() {
		if (this.runData == null) {
			this.load();
		}
		return this.runData;
	}
	
	public void release() {
		if (this.runData != null) {
			// Only the encoded data is dropped; the next getter call reloads it along with width,
			// height and row offsets.
			this.runData = null;
		}
	}
	
	public int[] getRowOffsets() {
		if (this.runData == null) {
			this.load();
		}
		return this.rowStarts;
	}
	
	public int getHeight() {
		if (this.runData == null) {
			this.load();
		}
		return this.height;
	}
	
	public int getWidth() {
		if (this.runData == null) {
			this.load();
		}
		return this.width;
	}

	public void load() {
		if (this.runData == null) {
			Bitmap tileOutline;
			int previousColor, rowStart, i, j, nextEdge, rawDataIndex, pixel;
	
			tileOutline = BitmapFactory.decodeResource(this.resources, this.resourceId);
			this.height = tileOutline.getHeight();
			this.width = tileOutline.getWidth();
			if (this.halfHeight) {
				this.height = this.height >> 1;
			}
			
			// Room for the worst row: alternating single pixels take three words for every two.
			this.runData = new short[this.height*(this.width*3/2+1)];
			this.rowStarts = new int[this.height];
			
			rawDataIndex = 0;
			
			// Run-length encode each row: a transparent run is one count word
			// flagged with 0x1000, an opaque run is a count word followed by its pixel values.
			for (i = 0; i < this.height; i++ ) {
				// Inside the loop, rowStart is reused to remember the index of the open opaque
				// run's count word.
				rowStart = rawDataIndex;
				this.rowStarts[i] = rowStart;
				// -1 matches neither run kind, so the first pixel of a row always opens a new run.
				previousColor = -1; 
				for (j = 0; j < this.width; j++ ) {
					if (this.halfHeight) {
						pixel = tileOutline.getPixel(j, i << 1) & 0xFF;
					}
					else {
						pixel = tileOutline.getPixel(j, i) & 0xFF;
					}
					if (pixel == 0) {
						if (previousColor != 0x1000) {
							// The OR relies on the new array being zero-filled, so the word
							// becomes a flagged count of 0 before the increment.
							runData[rawDataIndex] |= 0x1000;
							previousColor = 0x1000;
						} 
						runData[rawDataIndex]++;
					}
					else {
						if (previousColor != 0x0) {
							if (previousColor == 0x1000) {
								// Step past the finished transparent word so the opaque run's
								// count word comes next.
								rawDataIndex++;
							}
							nextEdge = rawDataIndex + 1;
							previousColor = 0x0;
						}
						else {
							// Continuing an opaque run: the pixel goes into the next free slot and
							// the count word is found again through rowStart.
							nextEdge = rawDataIndex;
							rawDataIndex = rowStart;
						}
						runData[nextEdge] = (short)pixel;
						runData[rawDataIndex]++;
						rowStart = rawDataIndex;
						rawDataIndex = nextEdge + 1;
					} 
				}
				// A trailing transparent run is still open, so step past its word. For example,
				// row 0,0,5,7 encodes as 0x1002, 2, 5, 7 and row 5,0 as 1, 5, 0x1001.
				if (previousColor == 0x1000) {
					rawDataIndex++;
				}
			}
			// The decoded bitmap is freed right away; only the encoded rows are kept.
			tileOutline.recycle();
		}
	}
}
