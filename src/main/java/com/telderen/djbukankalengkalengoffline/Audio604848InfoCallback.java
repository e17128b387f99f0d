package com.telderen.djbukankalengkalengoffline;

/**
 * Fills the track fields from the loaded info and shows the track info dialog.
 */
final class Audio604848InfoCallback implements TrackInfoListener {
	
	final Audio604848 outer;
	final AudioItem item;
	
	Audio604848InfoCallback(Audio604848 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override public final void onInfo(TrackInfo _trackInfo) {

    	// The loading dialog (3) is closed before the info dialog (2) opens.
    	outer.removeDialog(3);

        // Clear the previous track info.
        outer.clearTrackState();

        // Set the track info and show the dialog.
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so the title
        // and description stay visible.
        if (_trackInfo != null) {
        	outer.trackArtist = _trackInfo.artist;
        	outer.trackAlbum = _trackInfo.album;
        	outer.trackYear = _trackInfo.year;
        }
        else {
        	outer.trackArtist = "";
        	outer.trackAlbum = "";
        	outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Fields are copied into the views before the flag is set and the views are refreshed.
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackViews();
        outer.showDialog(2);
	}
}
