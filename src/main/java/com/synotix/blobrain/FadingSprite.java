/*
 * Draws a bitmap that fades out over a set time while drifting upward, optionally with a fainter
 * double-size copy. init must run before draw, because it creates the paint and centres x.
 * startFade sets the row and timing and activates the sprite. Each draw then derives alpha from
 * elapsed time until endTime passes, when the sprite switches itself off.
 */
package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public class FadingSprite
{
	private boolean fixed = false;

	/** Current fading strength of the image */
	private Paint paint;
	
	private Bitmap bitmap;
	private int x, y, secondX;
	private long endTime, duration = 0, startTime;
	private boolean scaled;
	private boolean active = false;
		
	public FadingSprite(Resources res, int resId, int screenWidth) {
		init(BitmapFactory.decodeResource(res, resId), screenWidth, true);
	}
	
	public FadingSprite(boolean fixed) {
		this.fixed  = fixed;
	}

	public void init(Bitmap bmp, int screenWidth, boolean scaled) {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		
		this.scaled = scaled;
		this.bitmap = bmp;
		// Centred horizontally: the bitmap starts half of the leftover width in from the left
		// edge.
		x = (screenWidth - bitmap.getWidth()) >> 1;

		if (scaled) {
			// The shift binds after the subtraction, so this is (screenWidth - 2*width)/4; under
			// the 2x canvas scale in draw it lands at (screenWidth - 2*width)/2, centring the
			// doubled image.
			secondX = screenWidth - (bitmap.getWidth() *2) >> 2;
		}
	}

	public void stopFade() {
		active = false;
	}

	public void draw(Canvas dst) {		
		if (!active)
			return;
		final long currentTime = System.currentTimeMillis();
		// A zero duration makes endTime equal startTime, so this branch is skipped and the
		// division below never sees zero.
		if (currentTime < endTime)
		{
			long f = (currentTime - startTime);
			
			// alpha = 255 - elapsed*256/duration; for a 1000 ms fade, 500 ms elapsed gives 255 -
			// 128 = 127.
			final int alpha = (int) (255 - ((f << 8) / duration));
			paint.setAlpha(alpha);
			
			// Moving upwards, the longer it is shown
			if (fixed) {
				f = 0;
			}
			// The image rises one pixel per 64 ms, unless fixed has zeroed f.
			dst.drawBitmap(bitmap, x,y - (f >> 6), paint);
			if (scaled) {
				paint.setAlpha(alpha >> 2);
				
				dst.save();
				dst.scale(2,2);
				// y is halved because the canvas is scaled by 2; the copy sits 20 px higher, rises
				// one screen pixel per 32 ms and is drawn at a quarter of the main alpha.
				dst.drawBitmap(bitmap, secondX, (y - 20 - (f >> 5)) >> 1, paint);
				dst.restore();
			}
		}
		else {
			active = false;
		}
	}
	
	public void startFade(int y, long durationInMillis) {
		this.y = y;
		startTime = System.currentTimeMillis();
		duration = durationInMillis;
		endTime = startTime + duration;
		active  = true;
	}
}
