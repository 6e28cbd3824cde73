/*
 * Saves the music stream's current volume, raises it to the stream's maximum and later restores
 * the saved level. setVolume must come before resetVolume.
 */
package com.zallatia.unimag.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Raises the music volume to its maximum, which powers the reader, and restores it.
 */
public class AudioHelper {
	private final AudioManager audioManager;
	/**
	 * -1 means nothing is saved, so resetVolume then does nothing. A second setVolume before a
	 * reset would save the already raised level. Flag 0 shows no volume UI.
	 */
	private int savedVolume = -1;

	public AudioHelper(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setVolume() {
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	public void resetVolume() {
		if (savedVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			savedVolume = -1;
		}
	}
}
