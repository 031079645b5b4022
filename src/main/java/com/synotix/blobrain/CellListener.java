package com.synotix.blobrain;

/**
 * Callbacks for cell changes; onCellMoved also receives the tile it left.
 */
public interface CellListener {
	public void onCellChanged(Projectile cell, int newX, int newY);
	public void onCellMoved(Projectile cell, Tile oldTile, int newX, int newY);
}
