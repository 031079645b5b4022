/*
 * Tests the title menu, its settings and links, and the buy prompts. Each test writes saved
 * progress into the "BlobGameData" preferences the game reads, then builds a PhoneHost and taps
 * items found by id through Menus. A dialog may already show at launch, so launch records it and
 * assertNoDialog checks that no newer one has appeared. Dialogs are read after the main looper is
 * idled, and their buttons are followed by game frames so the game thread can act. State -3 is the
 * title, -1 a level's intro and 0 a started level.
 */
package com.synotix.blobrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The title menu, its settings and links, and the free version's trial. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private PhoneHost host;
	/**
	 * The latest dialog right after launch, possibly null, used as the baseline.
	 */
	private android.app.Dialog musicOffer;

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BlobGameData", Context.MODE_PRIVATE);
	}

	private void launch(int level, int levelsPlayed) {
		// commit writes synchronously, so the values are in place before the new host's game reads
		// them.
		prefs().edit().putInt("Level", level).putInt("LevelsPlayed", levelsPlayed).commit();
		host = new PhoneHost();
		musicOffer = ShadowAlertDialog.getLatestDialog();
	}

	private void assertNoDialog() {
		assertEquals(musicOffer, ShadowAlertDialog.getLatestDialog());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private AlertDialog dialog() {
		// Idling the main looper first lets a dialog posted by the game thread show.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Three frames let the game thread handle the button's effect before the test reads its
		// state.
		host.frames(3);
	}

	private String nextIntent() {
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		// Every link must go out as an ACTION_VIEW intent, and its data string is returned for
		// comparison.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void continueLoadsSavedLevel() throws Exception {
		launch(5, 3);
		// canResume is false until a level has been continued.
		assertFalse(host.view.canResume());
		Menus.tap(host, 1);
		host.frames(3);
		assertNoDialog();
		assertEquals(5, host.game().currentLevel);
		assertEquals(0, host.game().state);
		assertTrue(host.view.canResume());
	}

	@Test
	public void continueAtEveryTenthLevelPlayedAsksToBuy() throws Exception {
		// LevelsPlayed of 10 triggers the buy prompt, while 3 in the previous test does not.
		launch(5, 10);
		Menus.tap(host, 1);
		AlertDialog dialog = dialog();
		assertEquals(host.activity.getString(R.string.free_buyitplease), shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.synotix.blobrainunlock", nextIntent());
		// Opening the market leaves the game at the title, and a second tap on Continue shows the
		// prompt again. Its negative button then starts the level.
		assertEquals(-3, host.game().state);
		assertFalse(dialog.isShowing());
		Menus.tap(host, 1);
		dialog = dialog();
		assertTrue(dialog.isShowing());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, host.game().state);
	}

	@Test
	public void continueIsDisabledBeforeAnyLevel() throws Exception {
		// With Level 0 saved, Continue does nothing and shows no dialog.
		launch(0, 0);
		Menus.tap(host, 1);
		host.frames(3);
		assertNoDialog();
		assertEquals(-3, host.game().state);
	}

	@Test
	public void newGamePastLevelOneAsksFirst() throws Exception {
		prefs().edit().putInt("Score", 900).commit();
		launch(7, 3);
		Menus.tap(host, 2);
		AlertDialog dialog = dialog();
		// Declining keeps level 7 at the title; accepting restarts at level 1 in its intro.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(7, host.game().currentLevel);
		assertEquals(-3, host.game().state);
		Menus.tap(host, 2);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, host.game().currentLevel);
		assertEquals(-1, host.game().state);
	}

	@Test
	public void newGameAtLevelOneStartsAtOnce() throws Exception {
		launch(1, 3);
		Menus.tap(host, 2);
		assertNoDialog();
		assertEquals(1, host.game().currentLevel);
		assertEquals(-1, host.game().state);
	}

	@Test
	public void settingsCycleAndAreSaved() throws Exception {
		launch(0, 0);
		// Game mode cycles 1, 2, 0. From the default selection of 1, the first tap saves 2 and the
		// second saves 0.
		Menus.tap(host, 9);
		assertEquals(2, prefs().getInt("GameMode", -1));
		Menus.tap(host, 9);
		assertEquals(0, prefs().getInt("GameMode", -1));
		assertEquals(0, Menus.item(host, 9).selected);

		// Item 3 cycles the sound: both on, then music off with effects on, then both off, then
		// both on again.
		Menus.tap(host, 3);
		assertFalse(prefs().getBoolean("Music", true));
		assertTrue(prefs().getBoolean("Sfx", false));
		Menus.tap(host, 3);
		assertFalse(prefs().getBoolean("Sfx", true));
		Menus.tap(host, 3);
		assertTrue(prefs().getBoolean("Music", false));
		assertTrue(prefs().getBoolean("Sfx", false));

		int height = host.game().bufHeight;
		// Choosing graphics setting 0 halves the buffer height, for example from 480 to 240.
		Menus.tap(host, 6);
		assertEquals(0, prefs().getInt("Gfx", -1));
		assertEquals(height / 2, host.game().bufHeight);
	}

	@Test
	public void releaseOutsideThePressedItemCancelsIt() throws Exception {
		launch(0, 0);
		MenuItem item = Menus.item(host, 9);
		host.touch(MotionEvent.ACTION_DOWN, item.r.centerX(), item.r.centerY());
		// Released 30 pixels below the item: the selection stays 1, the press clears, and GameMode
		// is never written, so the default -1 comes back.
		host.touch(MotionEvent.ACTION_UP, item.r.centerX(), item.r.bottom + 30);
		assertEquals(1, item.selected);
		assertFalse(item.pressed);
		assertEquals(-1, prefs().getInt("GameMode", -1));
		// A later press outside every item, released on it, doesn't fire it either.
		host.touch(MotionEvent.ACTION_DOWN, 5, item.r.centerY());
		host.touch(MotionEvent.ACTION_UP, item.r.centerX(), item.r.centerY());
		assertEquals(1, item.selected);
	}

	@Test
	public void linksOpenWebsiteAndMarket() throws Exception {
		launch(0, 0);
		Menus.tap(host, 12);
		assertEquals("http://www.games.example", nextIntent());
		// The unlock rectangle is tapped in view coordinates as they stand.
		host.tap(host.game().unlockRect.centerX(), host.game().unlockRect.centerY());
		assertEquals("market://details?id=com.synotix.blobrainunlock", nextIntent());
	}

	@Test
	public void pastLevelSixtyTheFreeVersionEnds() throws Exception {
		// A saved Level of 61 shows the end-of-trial message instead of continuing.
		launch(61, 3);
		Menus.tap(host, 1);
		AlertDialog dialog = dialog();
		assertEquals(host.activity.getString(R.string.free_nomore), shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.synotix.blobrainunlock", nextIntent());
		// The same dialog's negative button returns to the title and keeps level 61 saved.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-3, host.game().state);
		assertEquals(61, host.game().currentLevel);
	}
}
