/*
 * Saves choices to the shared preferences, launches a PhoneHost, runs two frames, then checks the
 * game state and the selection and enabling of menu items 9, 6, 3 and 1 against those saved
 * values.
 */
package com.synotix.blobrain;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private PhoneHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void launchShowsTitleWithSavedChoices() throws Exception {
		// commit() writes at once, so the values are stored before the host is created on the next
		// line.
		RuntimeEnvironment.getApplication().getSharedPreferences("BlobGameData", Context.MODE_PRIVATE).edit()
				.putInt("GameMode", 2).putInt("Gfx", 0).putBoolean("Music", false).commit();
		host = new PhoneHost();
		host.frames(2);
		assertEquals(-3, host.game().state);
		assertEquals(2, Menus.item(host, 9).selected);
		assertEquals(0, Menus.item(host, 6).selected);
		assertEquals(1, Menus.item(host, 3).selected);
		assertEquals(false, Menus.item(host, 1).enabled);
	}
}
