package com.telderen.djbukankalengkalengoffline;

/**
 * Fills the track fields from the loaded info and shows the track info dialog.
 */
final class Audio604848InfoCallback implements TrackInfoListener {
	
	final Audio604848 outer;
	final AudioItem item;
	
	Audio604848InfoCallback(Audio604848 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onInfo(TrackInfo trackInfo) {

    	// The loading dialog is closed before the info dialog opens.
    	outer.removeDialog(Audio604848.TRACK_INFO_PROGRESS_DIALOG);

        // Clear the previous track info.
        outer.clearTrackState();

        // Set the track info and show the dialog.
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so the title
        // and description stay visible.
        if (trackInfo != null) {
        	outer.trackArtist = trackInfo.artist;
        	outer.trackAlbum = trackInfo.album;
        	outer.trackYear = trackInfo.year;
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
        outer.showDialog(Audio604848.TRACK_INFO_DIALOG);
	}
}
