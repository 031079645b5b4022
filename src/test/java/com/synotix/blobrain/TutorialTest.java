/*
 * Checks the tutorial of the first levels through PhoneHost and the test helpers: one test starts
 * level 0 and steps time forward to read each tutorial text in turn, the other plays a level
 * through PlayTest and expects the bulb hint after the left board button is tapped.
 */
package com.synotix.blobrain;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The tutorial of the first levels. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.synotix.blobrain")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

	private PhoneHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void firstLevelShowsTheTimedTextsAndTheDemo() throws Exception {
		MenuTest.prefs().edit().putInt("Level", 0).commit();
		host = new PhoneHost();
		Menus.tap(host, 2);
		host.tap(100, 100);
		SoundPlayer game = host.game();
		String[] texts = host.activity.getResources().getStringArray(R.array.tut_ing_msg);
		// Peek.pass runs once per entry, so each wait adds to the ones before: after 100 the first
		// text and step 1 are expected, after 7000 more the second text and step 2.
		int[] waits = { 100, 7000, 1000, 4000, 4000, 4000 };
		for (int i = 0; i < waits.length; i++) {
			Peek.pass(host, waits[i]);
			assertEquals(texts[i], Peek.get(game, "tutorialText"));
			assertEquals(i + 1, Peek.get(game, "tutorialStep"));
		}
		assertEquals(game.goalCells[0].x, game.tile[0].x);
		assertEquals(game.goalCells[0].y, game.tile[0].y);
	}

	@Test
	public void aWrongDoneInTheTutorialLevelsHintsAtTheBulb() throws Exception {
		host = PlayTest.play(2, 1);
		SoundPlayer game = host.game();
		PlayTest.offCell(host, 0);
		PlayTest.tapBoardButton(host, game.board.leftButtonRect);
		assertEquals(host.activity.getString(R.string.tut_ing_usebulb), Peek.get(game, "tutorialText"));
	}
}
