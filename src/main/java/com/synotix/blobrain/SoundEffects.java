/*
 * Preloads a fixed set of raw sounds into a SoundPool and plays them by resource id, each at its
 * own volume, while enabled. Sound ids come from SoundPool.load at construction. Each play call
 * looks them up through a SparseArray keyed by the R.raw constant.
 */
package com.synotix.blobrain;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

public class SoundEffects {
	private SoundPool soundPool;
	private SparseArray<SoundEntry> sounds;
	private boolean enabled;
	/**
	 * Music stream volume as a fraction of its maximum, taken once at construction.
	 */
	private float volume;
	
	
	public SoundEffects(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		 // The float cast before dividing avoids integer division; level 6 of 15 gives 0.4.
		 volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// At most four sounds play at once, on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		sounds = new SparseArray<SoundEntry>();
		// Loading is asynchronous, so a sound played before its load completes may be silent. The
		// last argument is the per-sound volume, from 0 to 1.
		sounds.put(R.raw.typeclick, new SoundEntry(this, soundPool.load(context, R.raw.typeclick, 1), 1));
		sounds.put(R.raw.fx_brstart2, new SoundEntry(this, soundPool.load(context, R.raw.fx_brstart2, 1), 0.6f));
		sounds.put(R.raw.shufflewave, new SoundEntry(this, soundPool.load(context, R.raw.shufflewave, 1), 0.6f));
		sounds.put(R.raw.release_drop, new SoundEntry(this, soundPool.load(context, R.raw.release_drop, 1), 0.9f));
		sounds.put(R.raw.pickup_drop, new SoundEntry(this, soundPool.load(context, R.raw.pickup_drop, 1), 1));
		sounds.put(R.raw.fx_scoreadd2, new SoundEntry(this, soundPool.load(context, R.raw.fx_scoreadd2, 1), 0.4f));
		sounds.put(R.raw.fx_scorelast, new SoundEntry(this, soundPool.load(context, R.raw.fx_scorelast, 1), 0.6f));
		sounds.put(R.raw.crownclaps, new SoundEntry(this, soundPool.load(context, R.raw.crownclaps, 1), 1));
		sounds.put(R.raw.timeout_darkbell, new SoundEntry(this, soundPool.load(context, R.raw.timeout_darkbell, 1), 1));
		sounds.put(R.raw.litecrash, new SoundEntry(this, soundPool.load(context, R.raw.litecrash, 1), 1));
		sounds.put(R.raw.evilkill, new SoundEntry(this, soundPool.load(context, R.raw.evilkill, 1), 0.2f));
		sounds.put(R.raw.fx_collected, new SoundEntry(this, soundPool.load(context, R.raw.fx_collected, 1), 0.6f));
		sounds.put(R.raw.fx_addtime, new SoundEntry(this, soundPool.load(context, R.raw.fx_addtime, 1), 0.8f));
		sounds.put(R.raw.fx_eblast2, new SoundEntry(this, soundPool.load(context, R.raw.fx_eblast2, 1), 1f));
		sounds.put(R.raw.fx_spiderkill, new SoundEntry(this, soundPool.load(context, R.raw.fx_spiderkill, 1), 0.5f));
		sounds.put(R.raw.fx_spiderkill2, new SoundEntry(this, soundPool.load(context, R.raw.fx_spiderkill2, 1), 0.5f));
		sounds.put(R.raw.fx_spiderputnet, new SoundEntry(this, soundPool.load(context, R.raw.fx_spiderputnet, 1), 1f));
		sounds.put(R.raw.fx_ufokill, new SoundEntry(this, soundPool.load(context, R.raw.fx_ufokill, 1), 0.9f));
		sounds.put(R.raw.fx_meteorexplode, new SoundEntry(this, soundPool.load(context, R.raw.fx_meteorexplode, 1), 0.6f));
		sounds.put(R.raw.fx_meteorkill, new SoundEntry(this, soundPool.load(context, R.raw.fx_meteorkill, 1), 0.9f));
		sounds.put(R.raw.fx_grenadecatch, new SoundEntry(this, soundPool.load(context, R.raw.fx_grenadecatch, 1), 0.6f));
		sounds.put(R.raw.fx_grenadeblast, new SoundEntry(this, soundPool.load(context, R.raw.fx_grenadeblast, 1), 0.6f));
		sounds.put(R.raw.fx_snakeoff, new SoundEntry(this, soundPool.load(context, R.raw.fx_snakeoff, 1), 0.3f));
		sounds.put(R.raw.fx_discoff, new SoundEntry(this, soundPool.load(context, R.raw.fx_discoff, 1), 0.6f));
		// Playback stays on until setEnabled(false).
		enabled = true;
	}
	
	/**
	 * key must be one of the ids registered in the constructor, since SparseArray.get returns null
	 * for any other. Both channels get the entry's volume, at priority 1, with no loop and normal
	 * rate.
	 */
	public void play(int key) {
		if (enabled) {
			SoundEntry entry = sounds.get(key);
			float vol = entry.volume;
			soundPool.play(entry.soundId, vol, vol, 1, 0, 1);
		}
	}
	
	/**
	 * Affects only later play calls; sounds already playing go on.
	 */
	public void setEnabled(boolean on) {
		enabled = on;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
}
