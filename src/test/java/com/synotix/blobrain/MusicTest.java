/*
 * Tests soundtrack playback and the download of missing tracks. setUp mounts the SD card and
 * creates the game's music folder. track writes zero-filled files and registers a 10-second
 * duration with ShadowMediaPlayer so the shadow player can play them. Downloads go over http:
 * proxy sets the JVM-wide proxy properties so requests reach a local HttpServer, and tearDown
 * clears them again. awaitDownloads joins StorageManager's downloader thread, then draws frames so
 * the game sees the outcome.
 */
package com.synotix.blobrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import musicserver.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The soundtrack, and its download from the music server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.synotix.blobrain")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {

	private PhoneHost host;
	private HttpServer server;
	private File folder;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File(Environment.getExternalStorageDirectory(), "gamestudio/blobrain");
		folder.mkdirs();
	}

	@After
	public void tearDown() {
		// Not every test builds a host or a server, so both are null-checked.
		if (host != null) host.stop();
		if (server != null) server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Points the game's http requests at a server on this machine. */
	private void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private File track(String name, int size) throws Exception {
		File f = new File(folder, name);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		// MediaInfo takes the duration (10000 ms) and a preparation delay of 0, so the track is
		// ready at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		return f;
	}

	private MediaPlayer player() throws Exception {
		return (MediaPlayer) Peek.get(host.game(), "player");
	}

	private AlertDialog offer() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void awaitDownloads() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The join waits at most 20 seconds, so a stuck download fails the test's assertions
		// instead of hanging.
		Thread downloads = (Thread) Peek.get(StorageManager.getInstance(), "downloader");
		downloads.join(20000);
		host.frames(2);
	}

	@Test
	public void aTrackPlaysWithTheLevelAndTheNextFollows() throws Exception {
		track("one.mp3", 10);
		track("two.mp3", 10);
		// Mode 1 at level 5 starts the game with two tracks on the card.
		host = PlayTest.play(5, 1);
		MediaPlayer player = player();
		assertTrue(player.isPlaying());
		Object first = shadowOf(player).getDataSource();
		Peek.pass(host, 6000);
		assertTrue(player.isPlaying());
		// After 6 seconds another track is playing, and 10 seconds later the first is back, so the
		// track list wraps around.
		assertNotEquals(first, shadowOf(player).getDataSource());
		Peek.pass(host, 10000);
		assertEquals(first, shadowOf(player).getDataSource());

		// Back during play leaves the level and stops the music.
		host.activity.onBackPressed();
		assertFalse(player.isPlaying());
	}

	@Test
	public void soundOnlyPlaysNoTrack() throws Exception {
		track("one.mp3", 10);
		// With Music off, the player stays silent even though a track exists.
		MenuTest.prefs().edit().putBoolean("Music", false).commit();
		host = PlayTest.play(5, 1);
		assertFalse(player().isPlaying());
	}

	@Test
	public void yesDownloadsTheMissingTracks() throws Exception {
		// Port 0 lets the system pick a free port, which proxy then passes to the game.
		server = MusicServer.start(0, new File("stubs/music"));
		proxy(server.getAddress().getPort());
		host = new PhoneHost();
		AlertDialog dialog = offer();
		// The offer's message states the total size in KB of the tracks to fetch.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("(15752 KB)"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDownloads();
		for (String name : new String[] { "bt_blobrain.mp3", "bt_blind_touch_sme.mp3", "bt_sleep_tight.mp3" }) {
			// Each downloaded file must match its source byte count.
			assertEquals(new File("stubs/music", name).length(), new File(folder, name).length());
		}
		assertEquals(3, host.game().tracks.length);
		assertTrue((Boolean) Peek.get(host.game().labels.getLabel(11), "active"));
		// The next start finds every track at its size and offers nothing.
		host.stop();
		// A second launch measures the files already on the card and queues nothing.
		host = new PhoneHost();
		assertEquals(0, StorageManager.getInstance().getPendingBytes());
	}

	@Test
	public void noClosesTheOffer() throws Exception {
		host = new PhoneHost();
		AlertDialog dialog = offer();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Declining leaves the downloader thread stopped and the folder empty.
		assertFalse(((Thread) Peek.get(StorageManager.getInstance(), "downloader")).isAlive());
		assertEquals(0, folder.list().length);
	}

	@Test
	public void aFailedDownloadShowsItsErrorAndLeavesNoFile() throws Exception {
		// This folder does not hold the tracks, so each request fails.
		server = MusicServer.start(0, new File("src/test/resources"));
		proxy(server.getAddress().getPort());
		host = new PhoneHost();
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDownloads();
		assertEquals(0, folder.list().length);
		// The failure shows label 11, and no track list is built.
		assertTrue((Boolean) Peek.get(host.game().labels.getLabel(11), "active"));
		assertEquals(null, host.game().tracks);
	}

	@Test
	public void aShortBodyIsDeletedAndNotReportedDone() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The handler declares 1000 bytes but sends 10 and closes, so the body arrives short.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close();
		});
		server.start();
		proxy(server.getAddress().getPort());
		host = new PhoneHost();
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDownloads();
		assertEquals(0, folder.list().length);
		assertEquals(null, host.game().tracks);
	}

	@Test
	public void aTrackOfTheExpectedSizeIsNotQueuedAgain() throws Exception {
		StorageManager storage = StorageManager.getInstance();
		storage.initDirectory("/gamestudio/blobrain");
		storage.setRemoteBase("http://files.example/");
		track("bt_sleep_tight.mp3", 5198686);
		// A file already on the card at exactly the expected size is not queued. One byte more is
		// queued, and its full size counts as pending.
		storage.requestDownload(new DownloadTask("bt_sleep_tight.mp3", 5198686L));
		assertEquals(0, storage.getPendingBytes());
		storage.requestDownload(new DownloadTask("bt_sleep_tight.mp3", 5198687L));
		assertEquals(5198687L, storage.getPendingBytes());
		// clearInstance resets the singleton so later tests start with a fresh StorageManager.
		storage.clearInstance();
	}
}
