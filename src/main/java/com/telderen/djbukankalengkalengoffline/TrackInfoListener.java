package com.telderen.djbukankalengkalengoffline;

/**
 * Receives the tags of a local or remote file, on the main thread.
 */
interface TrackInfoListener {

	/** @param info the tags read, or null when they could not be read */
	void onInfo(TrackInfo info);
}
