/*
 * Dialog button handler that passes a click to the game thread's back-press handling through the
 * game view, then cancels the dialog.
 */
package com.synotix.blobrain;

import android.content.DialogInterface;

//-- Dialog Listeners
class ConfirmQuitListener implements  DialogInterface.OnClickListener {

	final GameView gameView;
	
	ConfirmQuitListener(GameView gameView) {
		this.gameView = gameView;
	}
	
    public void onClick(DialogInterface dialog, int id) {
    	this.gameView.gameThread.onBackPressed();
        dialog.cancel();
    }
}
