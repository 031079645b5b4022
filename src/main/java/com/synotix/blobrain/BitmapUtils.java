package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.FloatMath;

/**
 * Static helpers for geometry, file names, a fixed-point sine table and bitmap loading and
 * slicing.
 */
public final class BitmapUtils {

	/**
	 * 1024 entries for one full turn, scaled by 65536: entry 256 is sin(90°) = 65536 and entry 768
	 * is -65536.
	 */
	public static int[] sinTable;

	static {
		initSinTable();
	}

	public static final float distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		return FloatMath.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns the index of the nearest unlocked blob whose center lies strictly within dist of (x,
	 * y) on both axes, or defaultIndex when none does. A null entry ends the scan, so the array
	 * must be packed from the front.
	 */
	public static final int findNearest(Tile[] blobs, int x, int y,
			int dist, int defaultIndex) {
		// Any real match has to be closer than this starting value; with dist at most about 7071
		// every candidate passes.
		float closestDist = 10000;
		for (int i = 0, count = blobs.length; i < count; i++) {
			if (blobs[i] == null) {
				break;
			}
			float ddist = closestDist;
			Tile blob = blobs[i];
			if (Math.abs(blob.x - x) < dist && Math.abs(blob.y - y) < dist && !blob.netted) {
				float d = distance(blob.x, blob.y, x, y);
				if (d < ddist) {
					ddist = d;
					defaultIndex = i;
				}
			}
			closestDist = ddist;
		}
		return defaultIndex;
	}

	/**
	 * With no slash, lastIndexOf gives -1 and the whole path is returned; a trailing slash gives
	 * an empty string.
	 */
	public static final String fileName(String path) {
		int slashIdx = path.lastIndexOf('/');
		return path.substring(slashIdx + 1, path.length());
	}

	private static final void initSinTable() {
		sinTable = new int[1024];
		for (int i = 0; i < 1024; i++) {
			sinTable[i] = (int) (Math.sin(i * (Math.PI / 512)) * 65536);
		}
	}

	public static final void recycle(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * The decoded bitmap is recycled before returning, so only the ARGB pixel array remains, in
	 * row-major order with a stride equal to the width.
	 */
	public static final int[] loadPixels(Resources res, int drawableIdx, BitmapFactory.Options opts) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableIdx, opts);
		int h = bitmap.getHeight(),
			w = bitmap.getWidth();
		int[] pixels = new int[h * w];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		return pixels;
	}

	/**
	 * Cuts a horizontal strip into equal-width frames. If the width is not a multiple of frames,
	 * the strip is first scaled down to one: a 100px strip with 3 frames becomes 99px wide, giving
	 * 33px frames.
	 */
	public static final Bitmap[] splitSprites(Resources res, int resourceId, int frames) {
		Bitmap[] result = new Bitmap[frames];
		Bitmap set = BitmapFactory.decodeResource(res, resourceId);
		int frameWidth = set.getWidth() / frames,
			frameHeight = set.getHeight();

		// make sure bitmap width % frames = 0
		if (frameWidth * frames != set.getWidth()) {
			Bitmap strip = set;
			set = Bitmap.createScaledBitmap(strip, frameWidth * frames,
					strip.getHeight(), true);
			strip.recycle();
		}

		// cut
		for (int i = 0; i < frames; i++) {
			result[i] = Bitmap.createBitmap(set, i * frameWidth, 0, frameWidth,
					frameHeight);
		}

		// Each frame is created from set, so set is recycled only after the cut loop has finished,
		// and not when the one frame is set itself.
		if (result[0] != set) {
			set.recycle();
		}

		return result;
	}

	/**
	 * Finds glyphs separated by columns darker than the 0xB0B0B0 threshold and copies each with
	 * padding on both sides. The image must hold at least frames glyphs, or the scan runs past the
	 * right edge; padding larger than a glyph's left edge gives a negative x.
	 */
	public static final Bitmap[] splitGlyphs(Resources res, int resourceId, int frames, int padding) {

		Bitmap[] result = new Bitmap[frames];
		Bitmap set = BitmapFactory.decodeResource(res, resourceId);

		int frameHeight = set.getHeight();
		int frameLeft = 0;
		int i = 0;

		// Continuing this label starts the scan for the next glyph from the updated frameLeft.
		nextFrame: while (i < frames) {
			while (true) {
				int j;
				// skip columns made only of dark pixels
				for (j = 0; j < frameHeight && (set.getPixel(frameLeft, j) & 0xFFFFFF) < 11579568; j++) { // 0xB0B0B0
				}
				// we found a pixel lighter than grey
				if (j < frameHeight) {
					// we have to find the end (= skip color)
					int frameRight = frameLeft + 1;
					while (true) {
						for (j = 0; j < frameHeight && (set.getPixel(frameRight, j) & 0xFFFFFF) < 11579568; j++) { // 0xB0B0B0
						}
						// found the end, our sprite is between frameLeft and
						// frameRight
						if (j == frameHeight) {
							// copy region with left and right padding
							result[i] = Bitmap.createBitmap(set, frameLeft - padding, 0,
									frameRight - frameLeft + 1 + (padding * 2), frameHeight);

							// set frameLeft for next sprite
							frameLeft = frameRight + 1;
							i++;
							continue nextFrame;
						}
						frameRight++;
					}
				}
				frameLeft++;
			}
		}

		set.recycle();

		return result;

	}
}
