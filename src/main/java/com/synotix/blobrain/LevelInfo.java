/*
 * Holds one level's name, blob counts and enemy spawns, plus a threshold that stays zero unless
 * set.
 */
package com.synotix.blobrain;

public class LevelInfo {

	public String name;
	public int[] blobCounts;
	public SpriteSpawn[] enemies;

	public int threshold = 0;

}
