/*
 * Draws a line of bitmap-font text centred in a given width, fading from opaque to clear over the
 * time passed to show, and rising as it fades unless built with fadeout true. setText must run
 * before draw, which needs the text and its x.
 */
package com.synotix.blobrain;

import android.graphics.Canvas;
import android.graphics.Paint;

public class FadingText {
	private BitmapFont font;
	private String text;
	private int x;
	private int y;
	private int width;
	private Paint paint;
	private long startTime;
	private long duration = 0;
	private long endTime;
	private boolean visible = false;
	private boolean fading;

	public FadingText(BitmapFont font, int width, boolean fadeout) {
		fading = fadeout;
		this.font = font;
		this.width = width;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}

	public void show(int y, long duration) {
		this.y = y;
		startTime = System.currentTimeMillis();
		this.duration = duration;
		endTime = startTime + duration;
		visible = true;
	}

	public void draw(Canvas canvas) {
		if (!visible) return;
		long now = System.currentTimeMillis();
		if (now >= endTime) {
			visible = false;
			return;
		}
		long passed = now - startTime;
		// Alpha drops by 256 over the whole duration: 500 ms into 1000 gives 255 - 128 = 127.
		int alpha = 255 - (int)((passed << 8) / duration);
		paint.setAlpha(alpha);
		long speed = fading ? 0 : passed;
		font.drawText(canvas, x, (int)(y - (speed >> 6)), text, paint);
	}

	public void setText(String str) {
		text = str;
		x = (width - font.measure(str)) >> 1;
	}

}
