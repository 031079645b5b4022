/*
 * Pairs a SoundPool sound id with its playback volume for the owning SoundEffects.
 */
package com.synotix.blobrain;

public class SoundEntry {
	public int soundId;
	public float volume;
	final SoundEffects owner;

	public SoundEntry(SoundEffects owner, int soundId, float volume) {
		this.owner = owner;
		this.soundId = soundId;
		this.volume = volume;
	}
}
