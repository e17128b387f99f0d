package com.telderen.djbukankalengkalengoffline;

/**
 * Fills the info fields from the loaded track info and shows the track info dialog.
 */
final class Audio604850InfoCallback implements TrackInfoListener {

	final Audio604850 outer;
	final AudioItem item;

	Audio604850InfoCallback(Audio604850 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override public final void onInfo(TrackInfo _trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackState();
		outer.infoTitle = item.title;
		// A null result still shows the dialog with empty artist, album and year.
		if (_trackInfo != null) {
			outer.infoArtist = _trackInfo.artist;
			outer.infoAlbum = _trackInfo.album;
			outer.infoYear = _trackInfo.year;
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
		outer.showDialog(2);
	}
}
