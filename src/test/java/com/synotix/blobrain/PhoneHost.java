package com.synotix.blobrain;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of a phone, which Robolectric leaves out: a mounted SD card, an accelerometer,
 * and a surface whose canvas draws on a screen-sized bitmap, paced like a display and handed to
 * GameView.surfaceCreated as the system does. A test's display shows a frame only when the test
 * asks for one, so that nothing moves between its steps; a free one shows one every 16 ms.
 */
class PhoneHost implements SurfaceHolder {

	final ActivityController<Blobrain> controller;
	final Blobrain activity;
	final GameView view;
	final Bitmap screen;
	private final AtomicInteger frames = new AtomicInteger();
	private final Semaphore permits = new Semaphore(0);
	volatile boolean free;

	PhoneHost() {
		// Set before the activity is built, so the game finds storage mounted from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Added before setup, so the sensor exists from the first lookup.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(Blobrain.class).setup();
		activity = controller.get();
		view = activity.gameView;
		// Sized from the view after setup has laid it out.
		screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Called by hand, as no real surface calls back.
		view.surfaceCreated(this);
	}

	SoundPlayer game() {
		return view.gameThread;
	}

	/** Lets the game thread draw n more frames and waits for them. */
	void frames(int n) {
		// The target is taken before the permits are released, so frames drawn in between still
		// count.
		final int target = frames.get() + n;
		permits.release(n);
		// Counted in sleeps, not read off the clock, which a test may hold still.
		for (int i = 0; frames.get() < target && i < 10000; i++) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A whole touch: down, then up at the same point. */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void touch(int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
		// Two frames let the game thread handle the touch before the test goes on.
		frames(2);
	}

	void stop() {
		// free is set first so lockCanvas stops waiting on permits; the 1000 permits wake a thread
		// already blocked in acquire.
		free = true;
		permits.release(1000);
		view.surfaceDestroyed(this);
	}

	@Override
	public Canvas lockCanvas() {
		return lockCanvas(null);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		try {
			if (free) Thread.sleep(16);
			else permits.acquire();
		} catch (InterruptedException e) {
			// An interrupt yields no canvas instead of blocking.
			return null;
		}
		return new Canvas(screen);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// Counted at post; frames waits on this count.
		frames.incrementAndGet();
	}

	@Override
	public void addCallback(Callback callback) {}

	@Override
	public void removeCallback(Callback callback) {}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {}

	@Override
	public void setFixedSize(int width, int height) {}

	@Override
	public void setSizeFromLayout() {}

	@Override
	public void setFormat(int format) {}

	@Override
	public void setKeepScreenOn(boolean screenOn) {}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, screen.getWidth(), screen.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
