/*
 * Callback for a track info result: it closes the progress dialog, clears the old state and fills
 * the title and description from the item. Artist, album and year come from the result, then the
 * views are updated and refreshed and the info dialog opens.
 */
package com.telderen.djbukankalengkalengoffline;

final class Audio604850InfoCallback implements TrackInfoListener {

	final Audio604850 outer;
	final AudioItem item;

	Audio604850InfoCallback(Audio604850 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio604850.TRACK_INFO_PROGRESS_DIALOG);
		outer.clearTrackState();
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackViews();
		outer.showDialog(Audio604850.TRACK_INFO_DIALOG);
	}
}
