package com.synotix.blobrain;

import android.content.DialogInterface;

/**
 * Dialog button that starts the music downloads through musicManager.
 */
class ShowScoresListener implements  DialogInterface.OnClickListener {

	final GameView gameView;
	
	ShowScoresListener(GameView gameView) {
		this.gameView = gameView;
	}
	
    public void onClick(DialogInterface dialog, int id) {
    	this.gameView.musicManager.startDownloads();
    }
}
