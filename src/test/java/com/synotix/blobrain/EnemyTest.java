/*
 * Tests the sprites that fly over a level and the accelerometer shake on the instrumented game.
 * Each test starts a level through PlayTest.play, and tearDown stops the host afterwards. Fields
 * the game keeps private are read through Peek's reflection. Game time moves only when Peek.pass
 * advances the main looper clock and lets the game thread draw three frames, so every wait is a
 * bounded loop of short passes. Taps go to the view, so board y values get the dashboard height
 * added.
 */
package com.synotix.blobrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

/** The projectiles of a level, and shaking the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.synotix.blobrain")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnemyTest {

	private PhoneHost host;
	private SoundPlayer game;

	/**
	 * tearDown dereferences host, so every test has to call level before anything can fail.
	 */
	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * gameMode is saved before launch: the first test's comment calls mode 0 easy, and the others
	 * use mode 1.
	 */
	private void level(int level, int gameMode) throws Exception {
		host = PlayTest.play(level, gameMode);
		game = host.game();
	}

	/** Waits until the sprite flies inside the board, away from the others, and returns where. */
	private int[] overBoard(Projectile sprite) throws Exception {
		// The loop gives up after 200 passes of 100 ms, which is 20 seconds of game clock.
		for (int i = 0; i < 200; i++) {
			Peek.pass(host, 100);
			int x = (Integer) Peek.get(sprite, "posX"), y = (Integer) Peek.get(sprite, "posY");
			boolean alone = true;
			// A tap must land on this sprite only, so the point has to miss the hitTest of every
			// other active sprite.
			for (Projectile other : (Projectile[]) Peek.get(game, "activeSprites")) {
				alone &= other == sprite || !other.hitTest(x, y);
			}
			// The 20-pixel margins keep the tap off the board's side edges, and the y check keeps
			// it within the board's height.
			if ((Boolean) Peek.get(sprite, "active") && alone && x > 20 && x < game.width - 20 && y > 0 && y < game.height) {
				return new int[] { x, y };
			}
		}
		throw new AssertionError("the sprite never flew over the board");
	}

	private void touchInFlight(Projectile sprite) throws Exception {
		int[] at = overBoard(sprite);
		// overBoard returns board coordinates, and the view needs them shifted down by dashHeight.
		host.tap(at[0], at[1] + game.dashHeight);
	}

	/**
	 * Returns the first netted blob, or null while no blob is netted.
	 */
	private Tile netted() {
		for (int i = 0; i < game.blobCount; i++) {
			if (game.tile[i].netted) return game.tile[i];
		}
		return null;
	}

	@Test
	public void bonusesAddAndTheSpiderNets() throws Exception {
		// Easy: the clock leaves room to wait for every flight.
		level(22, 0);
		long limit = (Long) Peek.get(game, "timeLimit");
		touchInFlight(game.timerSprite);
		// limit + 10000 is a long, so it boxes to Long and can equal the field's own Long.
		assertEquals(limit + 10000, Peek.get(game, "timeLimit"));
		touchInFlight(game.bulbSprite);
		assertEquals(1, game.board.bulbCount);
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.fx_collected));

		// Waits up to 20 seconds of game clock for a sprite to net a blob by itself.
		for (int i = 0; i < 200 && netted() == null; i++) Peek.pass(host, 100);
		Tile t = netted();
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.fx_spiderputnet));
		int x = t.x, y = t.y;
		// The netted blob is dragged 80 pixels right and given 600 ms, yet its x has to stay put.
		host.touch(MotionEvent.ACTION_DOWN, x, y + game.dashHeight);
		host.touch(MotionEvent.ACTION_MOVE, x + 80, y + game.dashHeight);
		host.touch(MotionEvent.ACTION_UP, x + 80, y + game.dashHeight);
		Peek.pass(host, 600);
		assertEquals(x, t.x);

		int score = (Integer) Peek.get(game, "score");
		touchInFlight(game.crawler);
		assertTrue((Integer) Peek.get(game, "score") > score);
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.fx_spiderkill));
	}

	/** Puts blob i on cell (col, row). */
	private void put(int i, int col, int row) {
		// Cell (2, 1) gives x = 2 * cellW + midCellW and y = cellW + midCellW. update is called
		// right after place, before the tile is read.
		game.tile[i].place(col * game.cellW + game.midCellW, row * game.cellW + game.midCellW);
		game.tile[i].update();
	}

	@Test
	public void landingsNetOrBlastBlobsInTheirReach() throws Exception {
		level(22, 1);
		// Blobs 0 and 1 sit on neighbouring cells, and blob 2 sits far off on cell (7, 8).
		put(0, 1, 1);
		put(1, 2, 1);
		put(2, 7, 8);
		// The evil sprite landing on blob 2 blasts it away. That moves it, so it is put back
		// before the next landing.
		game.onProjectileLanded(game.evilSprite, game.tile[2].x, game.tile[2].y);
		assertTrue(game.tile[2].animating);
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.fx_eblast2));
		put(2, 7, 8);
		int x = game.tile[0].x, y = game.tile[0].y;
		// crawler2 nets the blob it lands on and the neighbour one cell away, but not the distant
		// blob 2.
		game.onProjectileLanded(game.crawler2, x, y);
		assertTrue(game.tile[0].netted && game.tile[1].netted);
		assertFalse(game.tile[2].netted);

		// The meteor sets blob 1 moving toward a new target and leaves the distant blob still.
		game.onProjectileLanded(game.meteorSprite, x, y);
		assertTrue(game.tile[1].animating);
		assertNotEquals(game.tile[1].x, game.tile[1].targetX);
		assertFalse(game.tile[2].animating);

		put(1, 2, 1);
		// The snake nets blob 2 where it lands, and blob 1, now far away, does not move.
		game.onProjectileLanded(game.snake, game.tile[2].x, game.tile[2].y);
		assertTrue(game.tile[2].netted);
		assertFalse(game.tile[1].animating);
	}

	@Test
	public void homingSpritesPullBlobsAlong() throws Exception {
		level(22, 1);
		put(0, 3, 4);
		// Stacking the other blobs on cell (0, 0) leaves blob 0 as the only one near the magnet's
		// path.
		for (int i = 1; i < game.blobCount; i++) put(i, 0, 0);
		Projectile disco = game.magnet;
		disco.setTiming(4000, 2000);
		// Only one target, blob 0, is counted, and it is pulled within 2.5 cells.
		disco.setTargets(new Tile[] { game.tile[0], null }, 1);
		disco.setAttraction(true, 100, game.cellW * 2.5f);
		disco.start();
		Projectile[] sprites = { disco };
		// Replacing the active sprite list leaves the magnet as the only sprite in flight.
		java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("activeSprites");
		f.setAccessible(true);
		f.set(game, sprites);
		// The magnet flies at a random height: once it is over the board, blob 0 goes on the cell under it.
		int[] at = overBoard(disco);
		// The row is capped at the last row index, so a sprite low on the board still maps to a
		// real cell.
		put(0, at[0] / game.cellW, Math.min(at[1] / game.cellW, game.height / game.cellW - 1));
		for (int i = 0; i < 5 && !game.tile[0].animating; i++) Peek.pass(host, 100);
		assertTrue(game.tile[0].animating);
	}

	private void shake(float strength, int times) {
		Sensor sensor = Blobrain.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < times; i++) {
			// The x readings alternate between +strength and -strength, with timestamps 100 ms
			// apart in nanoseconds, and 200 ms of game clock passes after each one.
			shadowOf(Blobrain.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] { i % 2 == 0 ? strength : -strength, 0, 0 })
					.setTimestamp(1_000_000_000L + i * 100_000_000L).build());
			Peek.pass(host, 200);
		}
	}

	@Test
	public void shakingHardFreesNettedBlobs() throws Exception {
		level(22, 1);
		game.tile[0].netted = true;
		shake(10, 4);
		// A strength of 10 has to drive the detail value to 64. The gentle test expects 6 for a
		// strength of 0.5 and leaves the net in place.
		assertEquals(64, Peek.get(game, "currentDetailValue"));
		assertFalse(game.tile[0].netted);
	}

	@Test
	public void gentleShakingOnlyWobbles() throws Exception {
		level(22, 1);
		game.tile[0].netted = true;
		shake(0.5f, 4);
		assertEquals(6, Peek.get(game, "currentDetailValue"));
		assertTrue(game.tile[0].netted);
	}
}
