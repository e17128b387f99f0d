/*
 * Runnable that shows a minimal track info dialog: it closes the progress dialog, clears and
 * refreshes the previous track state, sets only the item's title and description with the other
 * fields empty, updates the views and opens the info dialog.
 */
package com.telderen.djbukankalengkalengoffline;

final class Audio604848FallbackTask implements Runnable {
	
	final Audio604848 outer;
	final AudioItem item;
	
	Audio604848FallbackTask(Audio604848 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override public final void run() {
    	outer.removeDialog(Audio604848.TRACK_INFO_PROGRESS_DIALOG);
        outer.clearTrackState();
        outer.refreshTrackViews();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio604848.TRACK_INFO_DIALOG);
	}
}
