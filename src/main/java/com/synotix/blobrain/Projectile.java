/*
 * Flies a sprite with a particle trail straight across the screen once per period, from a random
 * height on one edge to the opposite edge or to a random target tile, then fires a landing effect
 * and tells the listener. All scheduling and motion happen inside draw, which must be called every
 * frame. setTiming must come before start, and start only arms launches when period is non-zero.
 * While homing, it periodically reports nearby tiles as pulled.
 */
package com.synotix.blobrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class Projectile {
	private boolean active = false;
	private CellListener listener;
	private Random random;
	// path settings
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	private long startTime;
	// appearance
	private Bitmap bitmap;
	private ParticleSystem trail = null;
	private TimedParticleSystem effect = null;
	private Paint paint;
	private int halfWidth;
	private int halfHeight;
	// active settings
	private int posX;
	private int posY;
	private Tile[] path = null;
	private boolean usePath = false;
	private boolean homing = false;
	private long lastPull = 0;
	// settings
	private float touchRadius;
	private int duration;
	private int period;
	private int screenWidth;
	// timing
	private long nextLaunch;
	private int pullInterval;
	private int range;
	private float pullRadius;
	private int pathLength;
	
	public Projectile(CellListener listener, Bitmap sprites, Bitmap trail, int trailCount, int screenWidth, int range) {
		random = new Random();
		
		this.listener = listener;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		this.trail = new ParticleSystem(trailCount, trail, 64);
		
		bitmap = sprites;
		halfWidth = bitmap.getWidth() >> 1;
		halfHeight = bitmap.getHeight() >> 1;
		touchRadius = bitmap.getWidth();
		this.screenWidth = screenWidth;
		this.range = range;
		
		// MAX_VALUE keeps draw from launching until start sets a real time.
		nextLaunch = Long.MAX_VALUE;
	}

	public void reset() {
		destroy();
		nextLaunch = Long.MAX_VALUE;
	}

	public void setTiming(int period, int duration) {
		this.period = period;
		this.duration = duration;
	}

	public void setEffect(int capacity, Bitmap effect, int width, int height) {
		this.effect = new TimedParticleSystem(capacity, effect, width, height);
	}

	public void draw(Canvas canvas) {
		if (trail != null) trail.draw(canvas);
		if (effect != null) effect.draw(canvas);

		if (!active) {
			long now = System.currentTimeMillis();
			if (now >= nextLaunch) {
				// start from either left or right 
				startY = random.nextInt(range);
				targetY = random.nextInt(range);
				if (random.nextBoolean()) {
					startX = -halfWidth;
					targetX = screenWidth + halfWidth;
				} else {
					startX = screenWidth + halfWidth;
					targetX = -halfWidth;
				}

				if (usePath) {
					Tile target = path[random.nextInt(pathLength)];
					targetX = target.x;
					targetY = target.y;
				}
				
				// A random delay in [0, period - duration) makes the flight end before the next
				// launch: period 5000 and duration 2000 start it 0 to 2999 ms late. period must
				// exceed duration or nextInt throws.
				startTime = nextLaunch + random.nextInt(period - duration);
				// MIN_VALUE marks that no position has been computed yet, so hitTest() reports a
				// miss until the first frame.
				posX = Integer.MIN_VALUE;   		
				trail.x = posX;
				lastPull = startTime;
				active = true;
				// Advancing from the scheduled time rather than from now keeps launches on a fixed
				// cadence.
				nextLaunch += period;
			} else {
				return;
			}
		}

		long now =  System.currentTimeMillis();
		long passed = now - startTime;

		if (passed < 0) return;
		
		if (trail != null && !trail.active) trail.start(startX, startY);

		if (passed >= duration) {
			if (effect != null) effect.start(targetX, targetY);
			if (listener != null) listener.onProjectileLanded(this, targetX, targetY);
			destroy();
		} else {
			// lastPull moves by one pullInterval per frame, so slow frames catch up over later
			// frames. The posX bounds also skip the MIN_VALUE first frame. Tiles are scanned until
			// the first null entry.
			if (homing && now > lastPull) {
				lastPull += pullInterval;
				if (posX > 0 && posX < screenWidth) {
					for (Tile blob : path) {
						if (blob == null) break;
						if (BitmapUtils.distance(blob.x, blob.y, posX, posY) < pullRadius)
							listener.onBlobPulled(this, blob, posX, posY);
					}
				}
			}		

			// Linear interpolation, multiplying before dividing: start -20, target 500, 1000 of
			// 2000 ms gives -20 + 520*1000/2000 = 240.
			posX = startX + (targetX - startX) * (int)passed / duration; 
			posY = startY + (targetY - startY) * (int)passed / duration;
			trail.x = posX;
			trail.y = posY;

			canvas.drawBitmap(bitmap, posX - halfWidth, posY - halfHeight, paint);
		}
	}

	/**
	 * Clears target mode, so setTargets must follow if projectiles should aim at tiles.
	 */
	public void setAttraction(boolean hom, int step, float radius) {
		homing = hom;
		pullRadius = radius;
		pullInterval = step;
		usePath = false;
	}
	
	public void setTargets(Tile[] blobs, int length) {
		path = blobs;
		pathLength = length;
		usePath = true;
	}
	
	public void start() {
		if (period != 0) {
			nextLaunch = System.currentTimeMillis();
		}
	}

	public boolean hitTest(int x, int y) {
		if (!active || posX == Integer.MIN_VALUE) return false;
		return BitmapUtils.distance(posX, posY, x, y) <= touchRadius;
	}
	
	public void destroy() {
		active = false;
		if (trail != null) {
			trail.stop();
		}
	}

}
