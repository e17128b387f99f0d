package com.telderen.djbukankalengkalengoffline;

import android.view.View;
import android.widget.TextView;

/**
 * Tags of one audio file; a missing tag is an empty string.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		// Null tags become empty strings, so callers can test length() without a null check.
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/** Puts the fields into a track info dialog's views; an empty title shows as having none. */
	static void fillDialog(View dialogView, String title, String artist, String album, String year, String shoutcast,
			String description) {
		TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
		// A dialog layout may lack any of these views. Missing ones are skipped.
		if (titleText != null) {
			titleText.setText(title != null && title.length() > 0 ? title : dialogView.getContext().getString(R.string.track_has_no_title));
		}
		// textIds and texts pair by index, so keep both arrays the same length and in the same
		// order.
		int[] textIds = { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
		String[] texts = { artist, album, year, shoutcast, description };
		for (int i = 0; i < textIds.length; i++) {
			TextView text = (TextView) dialogView.findViewById(textIds[i]);
			if (text != null) text.setText(texts[i]);
		}
	}

	/**
	 * Shows the heading, divider line and text view of one section of a track info dialog when
	 * text is not empty, else hides them; returns whether the section shows.
	 */
	static boolean showSection(View dialogView, int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the section.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		for (int viewId : new int[] { headingId, lineId, textId }) {
			View view = dialogView.findViewById(viewId);
			if (view != null) view.setVisibility(visibility);
		}
		return visibility == View.VISIBLE;
	}
}
