package com.telderen.djbukankalengkalengoffline;

import android.view.View;

/**
 * Tags of one audio file; a missing tag is an empty string.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/**
	 * Shows the heading, divider line and text view of one section of a track info dialog when
	 * text is not empty, else hides them; returns whether the section shows.
	 */
	static boolean showSection(View dialogView, int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		for (int viewId : new int[] { headingId, lineId, textId }) {
			View view = dialogView.findViewById(viewId);
			if (view != null) view.setVisibility(visibility);
		}
		return visibility == View.VISIBLE;
	}
}
