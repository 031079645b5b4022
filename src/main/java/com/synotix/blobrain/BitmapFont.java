package com.synotix.blobrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

/** The font class that you can use to display bitmaps as fonts. */
public class BitmapFont {

	/** Character the first array character maps to. */
	private int charBase;
	/** The width of the " " character. */
	private int spaceWidth;
	/** The spacing between letters. */
	private int spacing;
	/** The glyphs for this font. */
	private android.graphics.Bitmap[] glyphs;

	/** Creates a new BitmapFont. */
	public BitmapFont(Bitmap[] glyphs, int charBase, int spacing) {
		this.charBase = charBase;
		this.spacing = spacing;
		if (glyphs == null) {
			Log.e("BLOBRAIN", "The specified Bitmap array is null.");
		}
		this.glyphs = glyphs;
		// A space is as wide as the 'I' glyph plus spacing, so the glyph array must cover 'I'.
		spaceWidth = this.glyphs['I' - this.charBase].getWidth() + this.spacing;
	}

	public int getHeight() {
		return glyphs[0].getHeight();
	}

	/** Returns the width in pixels of the string. */
	public int measure(String str) {
		int len = str.length();
		int width = 0;
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c == ' ') {
				width += spaceWidth;
				continue;
			}
			// Characters outside the glyph range throw here, because measure has no guard.
			android.graphics.Bitmap glyph = glyphs[c - charBase];
			width += glyph.getWidth() + spacing;
		}
		return width;
	}

	/** Draws the string with the top left of the text being x,y. */
	public void drawText(Canvas g, int x, int y, String str, Paint paint) {
		// Holds the last character reached, so the log names the one that failed.
		char c = '-';
		try {
			int len = str.length();
			for (int i = 0; i < len; i++) {
				c = str.charAt(i);
				if (c == ' ') {
					x += spaceWidth;
					continue;
				}
				android.graphics.Bitmap glyph = glyphs[c - charBase];
				g.drawBitmap(glyph, x, y, paint);
				x += glyph.getWidth() + spacing;
			}
		}
		catch (Exception ex) {
			Log.e("BLOBRAIN", "Invalid character to draw: " + c);
		}
	}
}
