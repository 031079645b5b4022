package com.synotix.blobrain;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;

/** Reads what the game keeps to itself, and moves the clock that the instrumented game reads. */
class Peek {

	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static ShadowSoundPool sounds(PhoneHost host) throws Exception {
		return shadowOf((SoundPool) get(get(host.game(), "ssound"), "soundPool"));
	}

	/** Moves the clock on and lets the game thread draw a few frames. */
	static void pass(PhoneHost host, long millis) {
		// Advances the main looper's clock; the frames give the game thread time to see it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.frames(3);
	}
}
