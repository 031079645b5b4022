/*
 * Builds the bottom control bar once, baking its background, the done button and the bulb graphic
 * into one bitmap sized to the screen width. Each frame it draws that bitmap, then the
 * pressed-state overlays, then a row of lit bulbs. handleTouch turns a touch on the bar into a
 * button code and sets the pressed flags that draw reads. bulbCount is set from outside and
 * decides how many lit bulbs appear.
 */
package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public class BottomBar {

	private Bitmap barBitmap;
	/**
	 * Hit areas are measured from the bar's top edge, not the screen's, because handleTouch
	 * subtracts barY before testing them.
	 */
	public Rect leftButtonRect, rightButtonRect;

	private Bitmap bulbsPushed, bulbLit;

	private Bitmap doneButton;
	private int doneX, doneY;

	private boolean leftPressed, rightPressed;

	private SoundEffects soundPlayer;
	public int barY;
	public Paint paint;
	private int bulbStartX, bulbY, bulbSpacing;
	public int bulbCount;

	private int bulbsPushX, bulbsPushY;

	public BottomBar(SoundEffects s, Resources res, int w, int h, int scaledWidth, float scale) {
		leftPressed = false;
		rightPressed = false;
		soundPlayer = s;

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);

		Bitmap guis;

		// Bottom bar

		guis = BitmapFactory.decodeResource(res, R.drawable.bottomgui_bck);
		// The bar spans the full width w; its height is the source image's height times scale, and
		// the background is stretched to fill it.
		barBitmap = Bitmap.createBitmap(w, (int) (guis.getHeight() * scale), Bitmap.Config.ARGB_8888);
		Canvas barCanvas = new Canvas(barBitmap);
		barCanvas.drawBitmap(guis, new Rect(0, 0, guis.getWidth(), guis.getHeight()),
				new Rect(0, 0, barBitmap.getWidth(), barBitmap.getHeight()), paint);
		guis.recycle();

		// Done button

		guis = BitmapFactory.decodeResource(res, R.drawable.bottomgui_btn);
		int ww = guis.getWidth();
		// Centres the done button at 20% of the width and vertically in the bar; for example, w =
		// 480 and a 100-pixel button give bx = 96 - 50 = 46.
		int bx = (int) (w * 0.2f) - (ww / 2),
			by = ((barBitmap.getHeight() - guis.getHeight()) >> 1);

		barCanvas.drawBitmap(guis, bx, by, paint);
		guis.recycle();

		// Add some bulbs

		guis = BitmapFactory.decodeResource(res, R.drawable.bottomgui_blb);
		int bulbW = guis.getWidth();
		// The bulb graphic is centred at 80% of the width in the same way.
		int bulbX = (int) (w * 0.8f) - (bulbW / 2),
			bulbBarY = (barBitmap.getHeight() - guis.getHeight()) >> 1;

		barCanvas.drawBitmap(guis, bulbX, bulbBarY, paint);
		guis.recycle();

		bulbLit = BitmapFactory.decodeResource(res, R.drawable.bulblite);
		doneButton = BitmapFactory.decodeResource(res, R.drawable.done_push);
		bulbsPushed = BitmapFactory.decodeResource(res, R.drawable.bulbs_push);

		// The bar sits flush with the screen bottom; the overlay positions below add barY because
		// they are drawn in screen coordinates.
		barY = h - barBitmap.getHeight();

		// 240 and 320 share layout offsets scaled from a 320 reference; every other width uses a
		// 480 reference. The rects are relative to the bar's top, because handleTouch subtracts
		// barY.
		switch (scaledWidth) {
		case 240:
		case 320:
			// Integer division rounds these offsets down: at width 240, 2 * 240 / 320 gives 1 and
			// 50 * 240 / 320 gives 37.
			leftButtonRect = new Rect(bx, by + (2 * scaledWidth / 320), ww + bx, by + (50 * scaledWidth / 320));
			doneX = bx + (2 * scaledWidth / 320);
			doneY = barY + by + (3 * scaledWidth / 320);
			bulbSpacing = 32 * scaledWidth / 320;
			bulbStartX = bulbX - (6 * scaledWidth / 320);
			bulbY = barY + bulbBarY;
			rightButtonRect = new Rect(bulbX, bulbBarY + (3 * scaledWidth / 320), bulbX + bulbW, bulbBarY + (50 * scaledWidth / 320));
			bulbsPushX = bulbX + (1 * scaledWidth / 320);
			bulbsPushY = barY + bulbBarY + (3 * scaledWidth / 320);
			break;
		default:
			leftButtonRect = new Rect(bx, 16 * scaledWidth / 480, ww + bx, 85 * scaledWidth / 480);
			doneX = bx + (2 * scaledWidth / 480);
			doneY = barY + (16 * scaledWidth / 480);
			bulbSpacing = 48 * scaledWidth / 480;
			bulbStartX = bulbX - (17 * scaledWidth / 480);
			bulbY = barY;
			rightButtonRect = new Rect(bulbX, 15 * scaledWidth / 480, bulbX + bulbW, 86 * scaledWidth / 480);
			bulbsPushX = bulbX + (1 * scaledWidth / 480);
			bulbsPushY = barY + (16 * scaledWidth / 480);
			break;
		}

		bulbCount = 0;
	}

	/**
	 * Returns 1 for a press on the left button, 2 for the right one and 0 otherwise, and plays the
	 * click sound on a hit.
	 */
	public int handleTouch(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (y >= barY) {
				y -= barY;
				if (leftButtonRect.contains(x, y)) {
					soundPlayer.play(R.raw.typeclick);
					leftPressed = true;
					return 1;
				} else if (rightButtonRect.contains(x, y)) {
					soundPlayer.play(R.raw.typeclick);
					rightPressed = true;
					return 2;
				}
			}
		// A down that hits neither button falls through to here, so it also clears both pressed
		// flags.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			leftPressed = false;
			rightPressed = false;
			break;
		}
		return 0;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(barBitmap, 0, barY, paint);
		if (leftPressed) {
			canvas.drawBitmap(doneButton, doneX, doneY, paint);
		}
		if (rightPressed) {
			canvas.drawBitmap(bulbsPushed, bulbsPushX, bulbsPushY, paint);
		}

		// Draw bulbs
		int x = bulbStartX;
		// Lit bulbs are laid left to right from bulbStartX, bulbSpacing apart, one per bulbCount;
		// with a count of zero none are drawn.
		for (int i = 0; i < bulbCount; i++) {
			canvas.drawBitmap(bulbLit, x, bulbY, paint);
			x += bulbSpacing;
		}
	}

}
