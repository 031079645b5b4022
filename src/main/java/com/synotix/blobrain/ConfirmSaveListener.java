/*
 * Dialog button handler that asks the game thread, reached through the game view, for a restart,
 * then cancels the dialog.
 */
package com.synotix.blobrain;

import android.content.DialogInterface;

//-- Dialog Listeners
class ConfirmSaveListener implements  DialogInterface.OnClickListener {

	final GameView gameView;
	
	ConfirmSaveListener(GameView gameView) {
		this.gameView = gameView;
	}
	
    public void onClick(DialogInterface dialog, int id) {
    	this.gameView.gameThread.requestRestart();
         dialog.cancel();
    }
}
