package com.zallatia.unimag.util;

/**
 * Whether auto config's audio is still to be played; a stop clears it.
 */
public class AudioControl {
	private static volatile boolean bStillPlayingAudio = false;

	public static void setStillPlayingAudio(boolean playing) {
		bStillPlayingAudio = playing;
	}
}
