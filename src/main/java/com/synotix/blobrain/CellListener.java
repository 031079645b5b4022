package com.synotix.blobrain;

/**
 * Callbacks of a projectile: where it landed, and a blob it pulls towards (x, y).
 */
public interface CellListener {
	public void onProjectileLanded(Projectile sprite, int x, int y);
	public void onBlobPulled(Projectile sprite, Tile blob, int x, int y);
}
