package com.synotix.blobrain;

/**
 * One projectile of a level: its kind (0 to 11) and the two timing values handed to
 * Projectile.setTiming.
 */
public class SpriteSpawn {

	public int kind;
	public int delay;
	public int period;

	/**
	 * Values are stored as given; nothing here checks the kind's range.
	 */
	public SpriteSpawn(int kind, int delay, int period) {
		this.kind = kind;
		this.delay = delay;
		this.period = period;
	}

}
