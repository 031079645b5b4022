/*
 * Dialog button handler whose click calls the game view's openUnlockMarket, the same action
 * RestartGameListener takes; the dialog is not cancelled.
 */
package com.synotix.blobrain;

import android.content.DialogInterface;

class ResumeGameListener implements  DialogInterface.OnClickListener {

	final GameView gameView;
	
	ResumeGameListener(GameView gameView) {
		this.gameView = gameView;
	}
	
    public void onClick(DialogInterface dialog, int id) {
    	gameView.openUnlockMarket();
    }
}
