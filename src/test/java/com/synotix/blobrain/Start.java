package com.synotix.blobrain;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches Blobrain on its host, lets the game thread run a few seconds and writes
 * what the screen shows to target/blobrain-start.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PhoneHost host = new PhoneHost();
		host.free = true;
		host.frames(1);
		// The wait is read from the system property blobrain.seconds in seconds, 3 if unset;
		// -Dblobrain.seconds=5 gives 5000 ms.
		Thread.sleep(Long.getLong("blobrain.seconds", 3) * 1000);
		host.stop();
		try (FileOutputStream out = new FileOutputStream("target/blobrain-start.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/blobrain-start.png");
	}
}
