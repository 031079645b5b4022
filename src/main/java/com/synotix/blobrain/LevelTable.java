/*
 * Builds the fixed data for ten levels in one constructor. Each entry gets a name, ten blob counts
 * and a list of SpriteSpawn entries, and only some set a threshold. Callers read levels by index
 * from the public array, so index 0 is the first level.
 */
package com.synotix.blobrain;

public class LevelTable {

	public LevelInfo[] levels;

	public LevelTable() {
		levels = new LevelInfo[10];

		// Level 1

		levels[0] = new LevelInfo();
		levels[0].name = "THE BEGINNING";
		// Every blobCounts array has ten entries, in non-decreasing order.
		levels[0].blobCounts = new int[] { 1, 1, 2, 2, 2, 3, 3, 3, 3, 4 };
		// Every level's spawn list begins with entries whose first argument is 1 and 0. The entry
		// for 1 keeps 10000 and 4000 throughout. The entry for 0 has a second value that climbs
		// from 10000 here to 30000 from level 7 on. The first level has only these two entries,
		// and each later level adds one or two more.
		levels[0].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 10000, 4000) };

		// Level 2

		levels[1] = new LevelInfo();
		levels[1].name = "UNDERWATER";
		levels[1].blobCounts = new int[] { 2, 2, 3, 3, 3, 3, 4, 4, 4, 5 };
		levels[1].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 15000, 4000),
				new SpriteSpawn(2, 9000, 2500), };

		// Level 3

		levels[2] = new LevelInfo();
		levels[2].name = "FORGOTTEN FOREST";
		// Only levels 3, 4, 9 and 10 set a threshold; the others keep the LevelInfo default of
		// zero.
		levels[2].threshold = 16;
		levels[2].blobCounts = new int[] { 3, 3, 4, 4, 4, 4, 5, 5, 5, 7 };
		levels[2].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 15000, 4000),
				new SpriteSpawn(6, 5000, 2000) };

		// Level 4

		levels[3] = new LevelInfo();
		levels[3].name = "EYE OF THE BEAST";
		levels[3].threshold = 40;
		levels[3].blobCounts = new int[] { 3, 3, 4, 4, 5, 5, 5, 6, 6, 6 };
		levels[3].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 20000, 4000),
				new SpriteSpawn(7, 7000, 2000) };

		// Level 5

		levels[4] = new LevelInfo();
		levels[4].name = "DRAGON MOON";
		levels[4].blobCounts = new int[] { 4, 4, 5, 5, 6, 6, 6, 7, 7, 7 };
		levels[4].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 25000, 4000),
				new SpriteSpawn(4, 7000, 1000), new SpriteSpawn(5, 10000, 1500),
		};

		// Level 6

		levels[5] = new LevelInfo();
		levels[5].name = "CAME FROM MARS";
		levels[5].blobCounts = new int[] { 4, 5, 5, 6, 6, 7, 7, 7, 8, 8 };
		levels[5].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 25000, 4000),
				new SpriteSpawn(10, 9000, 5000), };

		// Level 7

		levels[6] = new LevelInfo();
		levels[6].name = "THE WAR ZONE";
		levels[6].blobCounts = new int[] { 5, 5, 6, 6, 6, 7, 7, 8, 8, 9 };
		levels[6].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 30000, 4000),
				new SpriteSpawn(9, 8000, 2000) };

		// Level 8

		levels[7] = new LevelInfo();
		levels[7].name = "DISCO FEVER";
		levels[7].blobCounts = new int[] { 5, 5, 6, 6, 7, 7, 8, 8, 9, 10 };
		levels[7].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 30000, 4000),
				new SpriteSpawn(8, 10000, 5000), };

		// Level 9

		levels[8] = new LevelInfo();
		levels[8].name = "EGYPTIAN DREAM";
		levels[8].threshold = 4;
		levels[8].blobCounts = new int[] { 6, 6, 7, 7, 8, 8, 9, 10, 10, 10 };
		levels[8].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 30000, 4000),
				new SpriteSpawn(11, 4000, 2000), };

		// Level 10
		levels[9] = new LevelInfo();
		levels[9].name = "CROMAGNON CAVES";
		levels[9].threshold = 16;
		// These blob counts start lower than level 9's, running 2 to 8 against 6 to 10.
		levels[9].blobCounts = new int[] { 2, 2, 3, 3, 4, 4, 4, 4, 5, 8 };
		levels[9].enemies = new SpriteSpawn[] {
				new SpriteSpawn(1, 10000, 4000),
				new SpriteSpawn(0, 30000, 4000),
				new SpriteSpawn(3, 6000, 2000), new SpriteSpawn(6, 5000, 2000),
		};
	}

}
