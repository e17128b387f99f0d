package com.telderen.djbukankalengkalengoffline;

/**
 * Tags of one audio file; a missing tag is an empty string.
 */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title != null ? title : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}
}
