/*
 * Renders a fixed-width, zero-padded number into one offscreen bitmap built from ten digit
 * bitmaps, then copies that bitmap onto a target canvas. The constructor takes the buffer size
 * from the first digit bitmap and decides whether each repaint must clear first. setValue repaints
 * the buffer, and draw calls it before copying, so getBitmap returns whatever was last painted.
 */
package com.synotix.blobrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;

public class DigitDisplay
{
	private boolean transparent;
	private Bitmap [] digits;
	private Bitmap buffer;
	private Canvas canvas;

	private int digitCount;
	private int digitWidth, digitHeight;
	private int lastValue;

	private Paint paint;
	
	public DigitDisplay(Bitmap [] digitArray, int count) {
		lastValue = Integer.MIN_VALUE;
		transparent = false;
		digitCount = count;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		
		if ((digitArray == null) || (digitArray.length != 10)) {
			Log.e("BLOBRAIN", "The specified Bitmap array is wrong or null.");
		}
		
		this.digits = digitArray;
		digitWidth = digits[0].getWidth();
		digitHeight = digits[0].getHeight();
		
		final int p = digits[0].getPixel(0,0);
		
		// A top-left pixel below full alpha marks the glyphs as see-through, so old digits would
		// show behind new ones unless the buffer is cleared first.
		if ((p & 0xFF000000) != 0xFF000000)
			transparent = true;
		
		buffer = Bitmap.createBitmap(digitWidth * digitCount, digitHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
	}
	
	public Bitmap getBitmap() { return buffer; }
	
	public void setValue(int value) {		
		if (lastValue == value)
			return;
		if (transparent)
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		// Digits are written right to left, starting at the last slot. With count 3, width 20 and
		// value 47, it draws 7 at x 40, 4 at 20 and 0 at 0; digits above the count are dropped.
		int dx = (digitCount-1) * digitWidth;
		for (int i=0; i<digitCount;i++) {
			canvas.drawBitmap(digits[value % 10], dx,0, paint);
			dx -= digitWidth;
			value /= 10;
		}
	}
	public void draw(Canvas dest, int x, int y, int value) {
		setValue(value);
		dest.drawBitmap(buffer, x, y, paint);		
	}
}
