package com.synotix.blobrain;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;

/**
 * The program's activity: shows the GameView and hands the back key to the game thread.
 */
public class Blobrain extends Activity {

	/**
	 * Static so the tests can reach the accelerometer without the activity; every onCreate
	 * replaces it.
	 */
	static SensorManager sensorManager;

	GameView gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		gameView = new GameView(this, null);
		setContentView(gameView);
	}

	@Override
	public void onBackPressed() {
		// The game thread answers true at the title, where Back leaves the game.
		if (gameView.gameThread.onBackPressed()) {
			finish();
		}
	}
}
