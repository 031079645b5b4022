/*
 * Dialog button handler that resets the game through the game view's thread; it does not cancel
 * the dialog itself.
 */
package com.synotix.blobrain;

import android.content.DialogInterface;

class PauseGameListener implements  DialogInterface.OnClickListener {

	final GameView gameView;
	
	PauseGameListener(GameView gameView) {
		this.gameView = gameView;
	}
	
    public void onClick(DialogInterface dialog, int id) {
    	this.gameView.gameThread.resetGame();
    }
}
