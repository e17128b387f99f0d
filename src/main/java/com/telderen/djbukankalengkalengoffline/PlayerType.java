package com.telderen.djbukankalengkalengoffline;

/** How the audio service plays the tracks: STREAM, from the asset or URL as it is read. */
public enum PlayerType {
	/**
	 * The only type, and the one PodcastPreferences falls back to.
	 */
	STREAM
}
