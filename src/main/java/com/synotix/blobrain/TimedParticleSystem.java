/*
 * Particle system that stops emitting by itself a set number of milliseconds after start. Its
 * particles then finish their current 512 ms lives as in the base class.
 */
package com.synotix.blobrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TimedParticleSystem extends ParticleSystem {

	private long expireTime;
	private int lifetime;
	
	public TimedParticleSystem(int count, Bitmap particleBmp, int diffusionInPixel, int lifetimeMillis) {
		super(count, particleBmp, diffusionInPixel);
		lifetime = lifetimeMillis;
	}

	/// @return time until the next particle lifecycle starts in milliseconds
	@Override
	protected long getDelay() {
		// Shifting by zero leaves the base delay unchanged.
		final long delay = super.getDelay() >> 0;
		return delay;
	}

	@Override
	public void start(int xPos, int yPos) {		
		super.start(xPos, yPos);
		expireTime = System.currentTimeMillis() + lifetime;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		if (active) {
			// The check runs once per draw, so emission ends on the first frame after expireTime,
			// not at that exact moment.
			if (System.currentTimeMillis() > expireTime) {
				stop();
			}
		}
		super.draw(canvas);
	}
	
}
