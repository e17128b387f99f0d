package com.telderen.djbukankalengkalengoffline;

/**
 * Statistics of a Shoutcast stream, as its 7.html page reports them.
 */
final class StreamInfo {

	/**
	 * Status 0 here, so the empty instance also reads as offline.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that means "no statistics"; callers compare it by identity. */
	static StreamInfo empty() {
		// Callers test by identity, so this must stay one shared instance and never become a new
		// all-zero object.
		return EMPTY;
	}

	/** The title now playing, or an empty string. */
	String getSongTitle() {
		return songTitle;
	}
}
