package com.synotix.blobrain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Implementation and interaction logic for the game UI: thread
 * launcher, touch event dispatcher, accelerometer sensor listener.
 */
class GameView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback
{
	/** The thread that actually draws the animation */
	SoundPlayer gameThread;

	/// The music manager responsible for updating content (audio files)
	StorageManager musicManager;
	
	/** Width of a virtual cell on screen (in pixels) */
	private int cellSize = 1;

	/**
	 * Index of the dragged blob.
	 * @note A value of (-1) means that there is no dragged blob.
	 */
	private int draggedIndex = -1;
	
	private long lastSensorTimeMillis;
	private long lastSensorTimestamp;
	private int lastSensorValue;

	private Context context;

	private int screenHeight;
	private int screenWidth;

	private Sensor accelerometer;

	private int dragOffsetX;
	private int dragOffsetY;

	private boolean unlockInstalled;

	public GameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        getHolder().addCallback(this);
        
        // Assumes the unlock package is present; any exception from the lookup below, including a
        // missing package, clears the flag.
        unlockInstalled = true;
        try {
			context.getPackageManager().getPackageInfo("com.synotix.blobrainunlock", 65536);
		} catch (Exception e) {
			unlockInstalled = false;
		}

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		
		// Cell size scales a 320-unit design width by screen density, then takes 32/320 of it:
		// density 1.5 gives k = 480 and a cell of 48 pixels.
		int k = Math.round(metrics.density * 320.0f);
		cellSize = (k * 32) / 320;
		
		requestFocus();      
        setFocusableInTouchMode(true);
    }
	
	/**
	 * @return {@code true} if the game may resume as it is in a resumable game state
	 */
	public boolean canResume() { return gameThread.isResumable(); }

	/**
	 * Shows a dialog asking to buy the full version, if the unlock package is not installed
	 * and the trial limits call for it.
	 * @return {@code true} if a blocking trial dialog was displayed and the
	 * callers should not continue.
	 */
	private boolean showTrialDialog() {
		if (unlockInstalled)
			return false;
		
		// Triggers whenever levelsPlayed is a multiple of ten, including zero.
		final boolean showPleaseBuyDialog = (gameThread.levelsPlayed % 10) == 0;
		final boolean showWeHopeYouEnjoyed = gameThread.currentLevel > 60;

		// Non-short-circuit OR; both flags are already computed, so the result equals ||.
		if (showPleaseBuyDialog | showWeHopeYouEnjoyed)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			if (showWeHopeYouEnjoyed) {
				builder.setMessage(getResources().getString(R.string.free_nomore))
				.setCancelable(false)
				.setPositiveButton("Buy (Thanks!)", new RestartGameListener(this))
				.setNegativeButton("Back", new ConfirmQuitListener(this));
			} else {
				builder.setMessage(getResources().getString(R.string.free_buyitplease))
				.setCancelable(true)
				.setPositiveButton("Buy (Thanks!)", new ResumeGameListener(this))
				.setNegativeButton("Continue", new ConfirmSaveListener(this));
			}
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		return false;
	}

	private void showNewGameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Are you sure to create a new game? All the progress and scores will be lost!")
			.setCancelable(true)
			.setPositiveButton("Yes", new PauseGameListener(this))
			.setNegativeButton("No", new CancelDialogListener(this));

		AlertDialog alert = builder.create();
		alert.show();
	}

	/* ***************************************************************************************
	 * Event handler methods start here
	 ****************************************************************************************/

	public void openUnlockMarket() {
		Intent unlockMarketIntent = new Intent(Intent.ACTION_VIEW);
		unlockMarketIntent.setData(Uri.parse("market://details?id=com.synotix.blobrainunlock"));
		context.startActivity(unlockMarketIntent);
	}
	
	/*
	 * Callback method for accelerometer sensor that is responsible
	 * for the game disturbances
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		// Readings closer than 150 ms to the last processed one are dropped, so the rate below
		// spans at least that window.
		if (System.currentTimeMillis()-lastSensorTimeMillis >= 150)
		{
			lastSensorTimeMillis = System.currentTimeMillis();
			
			// Scales the x reading by nanoseconds per second over the nanosecond gap since the
			// last processed event; on the first event the gap is the full timestamp, so the value
			// is near zero.
			final int SensorValue = (int) (event.values[0] * 1000000000.0f / (event.timestamp - lastSensorTimestamp));
			if (gameThread != null) {
				// Only the change from the previous rate is passed on, as a magnitude.
				final int change = SensorValue - lastSensorValue;
				lastSensorValue = SensorValue;
				gameThread.adjustDetail( Math.abs(change));
			}
			lastSensorTimestamp = event.timestamp;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Game has not been loaded yet
		if (gameThread == null)
			return false;

		final int state = gameThread.state;
		
		// Touch handling depends on the thread state; unlisted states ignore the touch but are
		// still throttled below.
		switch(state)
		{
		case SoundPlayer.ELEVEL_INTRO:
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				gameThread.startLevel();
			break;

		case SoundPlayer.ELEVEL_PLAYING:

			// The touch was directed at the board?
			final BottomBar board = gameThread.board;
			final int touchResult = board.handleTouch(event);

			switch (touchResult) {
			case 1:
				gameThread.checkLevelEnd();
				break;

			case 2:
				gameThread.triggerFlash();
				break;
			default:
				break;
			}
			
			// Check whether the user grabbed a blob object

			int eventX = (int)event.getX();
			int eventY = (int)event.getY();

			switch(event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:

				// Touching the screen == start dragging
				// Touch coordinates are shifted into board space by removing the HUD height.
				gameThread.onTouch(eventX, eventY - gameThread.dashHeight);

				// fall through
			case MotionEvent.ACTION_MOVE:

				eventY -= gameThread.dashHeight;

				if (draggedIndex == -1)
				{
					// Searches for a blob only when none is held, so a drag keeps its blob until
					// release.
					draggedIndex = BitmapUtils.findNearest(gameThread.tile, eventX, eventY, cellSize, -1);
					// Blob found at current touch position?
					if (draggedIndex != -1)
					{
						final Tile b = gameThread.tile[draggedIndex];
						if (b.netted) {
							// Locked blobs cannot be picked up; the index resets so the next move
							// searches again.
							draggedIndex = -1;
						} else {
							gameThread.showPickupAt(eventX, eventY);
							// Store the offset from the blob center
							// point to the touch position, to move it later
							// in relation to the touched point
							dragOffsetX = b.x-eventX;
							dragOffsetY = b.y-eventY;
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:

				eventY -= gameThread.dashHeight;
				
				if (draggedIndex != -1) {
					// The release position keeps the grab offset, so the blob lands where its
					// centre was dragged, not under the finger.
					gameThread.releaseBlob(draggedIndex, eventX+dragOffsetX, eventY+dragOffsetY);
				}

				// Finished dragging => clear index
				draggedIndex = -1;
				break;
			}

			// Blob currently set => move it
			if (draggedIndex != -1)
			{
				// Runs after the action switch, so it also moves the blob on the DOWN that picked
				// it up.
				final int x = eventX + dragOffsetX;
				final int y = eventY + dragOffsetY;
				final Tile b = gameThread.tile[draggedIndex];
				b.moveTo(x, y);
				gameThread.partsSystem.x = x;
				gameThread.partsSystem.y = y;
			}
			
			break;

		case SoundPlayer.ELEVEL_WON: case SoundPlayer.ELEVEL_LOST:
			gameThread.board.handleTouch(event);

			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				// Any new press in the ending of a won or lost level sets a 350 ms tick interval.
				gameThread.setTickInterval(350, false);
			}
			break;
			
		case SoundPlayer.ELEVEL_MESSAGE:
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				draggedIndex = -1;
				
				// No blocking dialog displayed
				if (!showTrialDialog()) {
					gameThread.requestRestart();
				}
			}
			break;
			
		case SoundPlayer.ELEVEL_OVERLAY:
			draggedIndex = -1;
			
			if (gameThread.unlockRect != null) {
				final int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN) {
					// Uses raw screen coordinates, unlike the board branch, which subtracts the
					// HUD height.
					if (gameThread.unlockRect.contains((int) event.getX(), (int) event.getY()))
						openUnlockMarket();
				}
			}
			
			final MainMenu overlay = gameThread.overlay;
			final int result = overlay.onTouch(event);
			switch (result) {
			case 0:
				// Nothing to do
				break;
			case 1:
				// No blocking dialog displayed
				if (!showTrialDialog()) {
					gameThread.requestRestart();
				}
				break;
			case 2:
				if (gameThread.currentLevel > 1) {
					showNewGameDialog();					
				}
				else
				{
					// Create the new game on-the-fly without asking anything
					gameThread.resetGame();
				}
				break;
			case 3:
				gameThread.setAudioOptions(true,true);
				break;
			case 4:
				gameThread.setAudioOptions(false,true);
				break;
			case 5:
				gameThread.setAudioOptions(false,false);
				break;
			case 6:
			case 7:
			case 8:
				// Items 6 to 8 map to graphics levels 0 to 2.
				gameThread.setGfx(result - 6);
				break;
			case 9:
			case 10:
			case 11:
				// Items 9 to 11 map to game modes 0 to 2.
				gameThread.setGameMode(result-9);
				break;
			case 12:
				// Open the developer's website
				final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("http://www.games.example"));
				context.startActivity(marketIntent);
				break;
			}
			break;
			
		default:
			break;
		}
				
		// Sleeps the UI thread 20 ms per event to limit how often touches are processed.
		try {						
    		// Throttle touch event processing
    		Thread.sleep(20);
    	}
    	catch (InterruptedException e) {
    	}
    	
        return true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Nothing to do here
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Only the first surface creation starts a thread; surfaceDestroyed sets it to null so a
		// later surface starts a fresh one.
		if (gameThread == null)
		{
	        gameThread = new SoundPlayer(this, getContext(), holder, getWidth(), getHeight());
	        gameThread.setFullVersion(unlockInstalled);
	        gameThread.setRunning(true);	
	        gameThread.start();
	        
	        musicManager = StorageManager.getInstance();
	        final long sizeOfPendingContent = musicManager.getPendingBytes();
	        if (sizeOfPendingContent > 0) {
	        	// Shifting by 10 converts bytes to whole kilobytes, rounding down.
	        	final long contentSize = sizeOfPendingContent >> 10;
	        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    		builder.setMessage("There is extra and free downloadable music content for that game!\n\n" +
	    				"Do you want to download it now? ("+contentSize+" KB)\n\n" +
	    				"(WIFI connection should be enabled to reduce the charged cost by your provider)")
	    			.setCancelable(true)
	    			.setPositiveButton("Yes", new ShowScoresListener(this))
	    			.setNegativeButton("No", new DismissDialogListener(this));

	    		AlertDialog alert = builder.create();
	    		alert.show();	        	
	        }

	        accelerometer = Blobrain.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        Blobrain.sensorManager.registerListener(this,accelerometer, SensorManager.SENSOR_DELAY_UI);	        
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Unregister from accelerometer
		Blobrain.sensorManager.unregisterListener(this);
		
		// Shutdown the game thread
		boolean retry = true;
		gameThread.setRunning(false);
		// Keeps joining until the thread really ends, ignoring interrupts, so gameThread is not
		// cleared while it still runs.
		while (retry) {
			try {
				gameThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		gameThread = null;
	}
}
