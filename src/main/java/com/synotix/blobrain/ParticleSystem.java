/*
 * Emits a looping stream of fading particles from a movable point. start staggers the birth times
 * so particles come alive one by one. Each draw restarts any particle that has lived 512 ms,
 * sending it from the current x and y toward a random point in a spread-wide square. Live
 * particles are then drawn at an interpolated position with fading alpha. After stop, each
 * particle finishes its current life, and then draw does nothing.
 */
package com.synotix.blobrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class ParticleSystem
{
	public int x, y;
	private Particle[] particles;
	private int spread, offset;
	private Paint paint;
	private int halfWidth, halfHeight;
	Random random = new Random();

	public boolean active = false;
	private Bitmap bitmap;
	private int activeCount = 0;

	/**
	 * Creates a new particle system.
	 * 
	 * @param particleCount Number of particles managed
	 * @param particleBmp Image of each particle
	 * @param diffusionInPixel Side length of the square area the particle may drift to, centered on the initial launcher position
	 */
	public ParticleSystem(int particleCount, Bitmap particleBmp, int diffusionInPixel) {
		particles = new Particle[particleCount];
		setBitmap(particleBmp);

		spread = diffusionInPixel;
		// offset centres the random range, so endpoints fall in [pos-offset, pos-offset+spread);
		// spread must be positive or nextInt throws.
		offset = spread >> 1;
		for (int i=0; i<particles.length;i++) {
			particles[i] = new Particle();
		}
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}

	/// @return time until the next particle lifecycle starts in milliseconds
	protected long getDelay() {
		// With 8 particles this is 64 ms; with more than 512 particles it is 0.
		final long delayBetweenBirths = 512 / particles.length;
		return delayBetweenBirths;
	}

	public void start(int xPos, int yPos) {
		x = xPos;
		y = yPos;
		long birthTime = System.currentTimeMillis();
		final long delayBetweenBirths = getDelay();
		
		for (Particle p: particles) {
			p.birth = birthTime;
			// Births run backwards in time, so particle k starts out aged k*delay. The oldest
			// reaches 512 ms first, and they come alive one every delay ms: with 8 particles, the
			// first at 64 ms and the last at 512 ms.
			birthTime -= delayBetweenBirths;
			p.alive = false;
		}
		activeCount = 1;
		active = true;
	}
	
	public void setBitmap(Bitmap bmp) {
		bitmap = bmp;
		halfWidth = bitmap.getWidth() >> 1;
		halfHeight = bitmap.getHeight() >> 1;
	}
	
	public void draw(Canvas canvas)
	{
		if ((!active) && (activeCount == 0)) return;
		
		final long lifetime = 512;
		long now = System.currentTimeMillis();

		activeCount = 0;
		for (Particle p : particles)
		{
			long timeLived = (now - p.birth);

			if (timeLived >= lifetime) {				
				if (active) {
					// Moving birth forward by exactly one lifetime, not to now, keeps the stagger
					// between particles.
					p.birth += lifetime;
					timeLived = 0;
					p.startX = x;
					p.startY = y;
					p.endX = x-offset + random.nextInt(spread);
					p.endY = y-offset + random.nextInt(spread);
					p.alive = true;
				}
				else {
					// Long.MAX_VALUE makes timeLived hugely negative on every later frame, so this
					// particle never restarts and is skipped.
					p.birth = Long.MAX_VALUE;
					timeLived = -1;
					p.alive = false;
				}
			}

			if (!p.alive) continue;
			// Once this count stays 0 after stop, the early return skips all later frames.
			activeCount++;
			
			// The >> 9 divides by the 512 ms lifetime, so at 256 ms a particle is halfway from
			// start to end.
			final int posX  = p.startX + (((p.endX-p.startX) * (int)timeLived) >> 9);
			final int posY = p.startY + (((p.endY-p.startY) * (int)timeLived) >> 9);

			// Alpha falls from 255 toward 0 over the lifetime; at 256 ms it is 127.
			final int timeEffect = 255 - ((int) timeLived >> 1);
			paint.setAlpha(timeEffect);
			
			// Centres the bitmap on the computed point.
			canvas.drawBitmap(bitmap,posX-halfWidth, posY-halfHeight, paint);
		}
	}

	public void stop() {
		active = false;
	}
}
