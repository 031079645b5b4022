/*
 * Tests a level from loading through play to its ending, and the back key along the way. The
 * static helpers also serve the other tests: play saves a level and mode, launches, and continues
 * until the blobs can be dragged. tally runs the ending, and offCell, drag, placeAll and
 * tapBoardButton set up the board. All waits go through Peek.pass, so state changes track the game
 * clock. States run -1 intro, 0 start, 1, 2 draggable, 3 won, 4 timed out and 5 after the tally,
 * with -3 the title.
 */
package com.synotix.blobrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Loading and playing a level, on the game's own clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.synotix.blobrain")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

	private PhoneHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	/** Launches, continues at the level and waits until the blobs can be dragged. */
	static PhoneHost play(int level, int gameMode) throws Exception {
		// LevelsPlayed of 3 keeps Continue clear of the buy prompt that MenuTest shows at 10.
		MenuTest.prefs().edit().putInt("Level", level).putInt("LevelsPlayed", 3).putInt("GameMode", gameMode).commit();
		PhoneHost host = new PhoneHost();
		continueToPlay(host);
		return host;
	}

	/** Continues at the saved level and waits through the start and the scatter. */
	static void continueToPlay(PhoneHost host) throws Exception {
		Menus.tap(host, 1);
		assertEquals(0, host.game().state);
		// Four seconds take the start to state 1, and one more second takes it to state 2, when
		// the blobs can be dragged.
		Peek.pass(host, 4000);
		assertEquals(1, host.game().state);
		Peek.pass(host, 1000);
		assertEquals(2, host.game().state);
	}

	/** Lets the ending's tally run its course, one 700 ms tick at a time. */
	static void tally(PhoneHost host) {
		// Twenty ticks of 700 ms give the tally 14 seconds of game clock.
		for (int i = 0; i < 20; i++) Peek.pass(host, 700);
	}

	/** Puts blob i two cells beside its goal cell. */
	static void offCell(PhoneHost host, int i) {
		SoundPlayer game = host.game();
		ShapeCell goal = game.goalCells[i];
		// Goals in columns above 2 shift the blob two cells left, and the others two cells right.
		// For example, column 4 gives goal.x - 2 * cellW.
		game.tile[i].place(goal.x + game.cellW * (goal.col > 2 ? -2 : 2), goal.y);
		host.frames(2);
	}

	/** Drags blob i from where it stands to (x, y) on the board. */
	static void drag(PhoneHost host, int i, int x, int y) {
		SoundPlayer game = host.game();
		Tile t = game.tile[i];
		host.touch(MotionEvent.ACTION_DOWN, t.x, t.y + game.dashHeight);
		host.touch(MotionEvent.ACTION_MOVE, x, y + game.dashHeight);
		host.touch(MotionEvent.ACTION_UP, x, y + game.dashHeight);
	}

	static void tapBoardButton(PhoneHost host, android.graphics.Rect r) {
		// Board button rectangles are measured from the bar, so barY is added to reach view
		// coordinates.
		host.tap(r.centerX(), r.centerY() + host.game().board.barY);
	}

	static void placeAll(PhoneHost host) {
		SoundPlayer game = host.game();
		for (int i = 0; i < game.blobCount; i++) {
			// Blobs are set on their goals directly, with no drag, then two frames let the game
			// draw them.
			game.tile[i].place(game.goalCells[i].x, game.goalCells[i].y);
		}
		host.frames(2);
	}

	@Test
	public void firstLevelOfTenShowsIntroUntilTouch() throws Exception {
		// Level 0 with New Game opens level 1's intro: one blob, theme 0, and a tap that moves on
		// to state 0.
		MenuTest.prefs().edit().putInt("Level", 0).commit();
		host = new PhoneHost();
		Menus.tap(host, 2);
		SoundPlayer game = host.game();
		assertEquals(-1, game.state);
		assertEquals(1, game.blobCount);
		assertEquals(0, ThemeManager.getInstance().getCurrentIndex());
		assertEquals("THE BEGINNING", Peek.get(game, "levelTitle"));
		assertNotNull(game.tile[0]);
		assertNull(game.tile[1]);
		host.tap(100, 100);
		assertEquals(0, game.state);
	}

	@Test
	public void otherLevelsLoadTheirGroupAtOnce() throws Exception {
		// Level 15 loads theme 1 with 3 blobs and 3 sprites, the evil sprite last.
		host = play(15, 1);
		SoundPlayer game = host.game();
		assertEquals(1, ThemeManager.getInstance().getCurrentIndex());
		assertEquals("UNDERWATER", Peek.get(game, "levelTitle"));
		assertEquals(3, game.blobCount);
		Projectile[] sprites = (Projectile[]) Peek.get(game, "activeSprites");
		assertEquals(3, sprites.length);
		assertSame(game.evilSprite, sprites[2]);
	}

	@Test
	public void dragDropAndDoneWinsTheLevel() throws Exception {
		host = play(10, 1);
		SoundPlayer game = host.game();
		Tile t = game.tile[0];
		ShapeCell goal = game.goalCells[0];
		// Dropped 9 pixels right of and 11 above its goal, the blob animates and then settles
		// exactly on the goal.
		drag(host, 0, goal.x + 9, goal.y - 11);
		Peek.pass(host, 256);
		assertTrue(t.animating);
		assertNotEquals(goal.x, t.x);
		Peek.pass(host, 300);
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.pickup_drop));
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.release_drop));
		assertEquals(goal.x, t.x);
		assertEquals(goal.y, t.y);
		placeAll(host);
		// The left board button ends the level. A full layout wins at state 3 with a positive
		// score.
		tapBoardButton(host, game.board.leftButtonRect);
		assertEquals(3, game.state);
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.crownclaps));
		int score = (Integer) Peek.get(game, "score");
		assertTrue(score > 0);
		tally(host);
		assertEquals(5, game.state);
		assertTrue((Integer) Peek.get(game, "score") > score);
		// Winning saves the next level, and LevelsPlayed goes from 3 to 4.
		assertEquals(11, MenuTest.prefs().getInt("Level", 0));
		assertEquals(4, MenuTest.prefs().getInt("LevelsPlayed", 0));
		assertTrue((Integer) Peek.get(game, "starCount") > 0);
		// Level 11 opens a group: its intro stays through the release of the touch that led to it.
		host.tap(100, 100);
		assertEquals(11, game.currentLevel);
		assertEquals(-1, game.state);
		host.tap(100, 100);
		assertEquals(0, game.state);
	}

	@Test
	public void doneWithBlobsOffTheirCellsMarksThem() throws Exception {
		host = play(5, 1);
		SoundPlayer game = host.game();
		placeAll(host);
		offCell(host, 1);
		tapBoardButton(host, game.board.leftButtonRect);
		// One blob off its cell keeps play in state 2. Only the placed blobs are marked matched,
		// and markEnd is set.
		assertEquals(2, game.state);
		assertTrue(game.tile[0].matched);
		assertFalse(game.tile[1].matched);
		assertNotEquals(0L, Peek.get(game, "markEnd"));

		// A blob on the right cell but of another kind is wrong too.
		game.tile[0].type ^= 0x100;
		// checkLevelEnd is called directly to re-check the layout after the type change.
		game.checkLevelEnd();
		assertFalse(game.tile[0].matched);
	}

	@Test
	public void bulbShowsTheGoalAgain() throws Exception {
		host = play(5, 1);
		SoundPlayer game = host.game();
		tapBoardButton(host, game.board.rightButtonRect);
		// With no bulbs, the right button shows nothing. With 2 bulbs, one is spent and the goal
		// flashes.
		assertEquals(0L, Peek.get(game, "flashEnd"));
		game.board.bulbCount = 2;
		tapBoardButton(host, game.board.rightButtonRect);
		assertEquals(1, game.board.bulbCount);
		assertNotEquals(0L, Peek.get(game, "flashEnd"));
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.litecrash));
	}

	@Test
	public void timeRunningOutLosesAndTheLevelReplays() throws Exception {
		host = play(5, 1);
		SoundPlayer game = host.game();
		// A full minute runs the clock past its limit and loses at state 4.
		Peek.pass(host, 60000);
		assertEquals(4, game.state);
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.timeout_darkbell));
		tally(host);
		assertEquals(5, game.state);
		// A loss keeps level 5 saved, and the tap replays it straight into state 0 with no intro.
		assertEquals(5, MenuTest.prefs().getInt("Level", 0));
		host.tap(100, 100);
		assertEquals(5, game.currentLevel);
		assertEquals(0, game.state);
	}

	@Test
	public void aLayoutCompleteWhenTimeRunsOutStillWins() throws Exception {
		host = play(5, 1);
		// The blobs are all in place when the clock runs out, so the result is still a win at
		// state 3.
		placeAll(host);
		Peek.pass(host, 60000);
		assertEquals(3, host.game().state);
	}

	@Test
	public void backKeyLeavesPlaySpeedsTheTallyAndFinishesAtTitle() throws Exception {
		host = play(5, 1);
		SoundPlayer game = host.game();
		Tile held = game.tile[0];
		// Blob 0 is pressed and still held when Back takes the game to the title.
		host.touch(MotionEvent.ACTION_DOWN, held.x, held.y + game.dashHeight);
		host.activity.onBackPressed();
		host.frames(2);
		assertEquals(-3, game.state);
		continueToPlay(host);
		// The blob held as Back was pressed no longer follows the finger, which takes another.
		held = game.tile[0];
		int x = held.x, y = held.y;
		drag(host, 1, game.goalCells[1].x, game.goalCells[1].y);
		assertEquals(x, held.x);
		assertEquals(y, held.y);
		placeAll(host);
		tapBoardButton(host, game.board.leftButtonRect);
		// Back during the tally halves the tick from 700 to 350 ms and stays in state 3.
		assertEquals(700, Peek.get(game, "tkInterval"));
		host.activity.onBackPressed();
		assertEquals(350, Peek.get(game, "tkInterval"));
		assertEquals(3, game.state);
		tally(host);
		// After the tally, Back goes to the title, and only a second Back finishes the activity.
		host.activity.onBackPressed();
		assertEquals(-3, game.state);
		assertFalse(host.activity.isFinishing());
		host.activity.onBackPressed();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void solidArtLoadsAndAnInstantMoveLands() throws Exception {
		host = new PhoneHost();
		android.content.res.Resources res = host.activity.getResources();
		// Opaque in every pixel: the run-length form needs more room than the pixels.
		TileBitmap solid = new TileBitmap(res, R.drawable.csempex40);
		// The art loads at its full 40-pixel width.
		assertEquals(40, solid.getWidth());
		// A strip of one frame keeps its frame.
		assertFalse(BitmapUtils.splitSprites(res, R.drawable.csempex40, 1)[0].isRecycled());
		Tile t = new Tile(2, solid);
		t.place(10, 20);
		t.update();
		// An animation of duration 0 reaches its target on the next update.
		t.animateTo(50, 60, 0);
		t.update();
		assertEquals(50, t.x);
		assertEquals(60, t.y);
	}

	@Test
	public void silenceMutesTheEffects() throws Exception {
		// With effects off, a menu tap plays no click. One tap of item 3 turns effects on, and the
		// next tap clicks.
		MenuTest.prefs().edit().putBoolean("Sfx", false).commit();
		host = new PhoneHost();
		Menus.tap(host, 9);
		assertFalse(Peek.sounds(host).wasResourcePlayed(R.raw.typeclick));
		Menus.tap(host, 3);
		Menus.tap(host, 9);
		assertTrue(Peek.sounds(host).wasResourcePlayed(R.raw.typeclick));
	}
}
