/*
 * Dialog button handler whose click only cancels its dialog; it also keeps the game view passed
 * in.
 */
package com.synotix.blobrain;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final GameView gameView;
	
	CancelDialogListener(GameView gameView) {
		this.gameView = gameView;
	}
	
    public void onClick(DialogInterface dialog, int id) {
         dialog.cancel();
    }
}
