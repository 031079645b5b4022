/*
 * On each track finishing, moves the player to the next track and plays it, wrapping from the last
 * back to the first, so with 3 tracks index 2 goes to 0.
 */
package com.synotix.blobrain;

import android.media.MediaPlayer;

class SoundCompletionListener implements MediaPlayer.OnCompletionListener {

	final SoundPlayer player;
	
	SoundCompletionListener(SoundPlayer player) {
		this.player = player;
	}
	
	public void onCompletion(MediaPlayer mp) {
		player.trackIndex++;
		if (player.trackIndex == player.tracks.length) {
	    	player.trackIndex = 0;
	    }
	    player.playTrack(player.tracks[player.trackIndex]);
	}

}
