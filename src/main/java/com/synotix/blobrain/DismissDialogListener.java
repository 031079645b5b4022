/*
 * Dialog button handler whose click simply cancels the dialog; it keeps the game view given at
 * construction.
 */
package com.synotix.blobrain;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final GameView gameView;
	
	DismissDialogListener(GameView gameView) {
		this.gameView = gameView;
	}
	
    public void onClick(DialogInterface dialog, int id) {
         dialog.cancel();
    }
}
