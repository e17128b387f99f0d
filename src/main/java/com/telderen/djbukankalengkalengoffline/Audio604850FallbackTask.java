/*
 * Runnable that closes the progress dialog, clears and refreshes the previous track state, fills
 * only the item's title and description with the other fields empty, updates the views and opens
 * the track info dialog.
 */
package com.telderen.djbukankalengkalengoffline;

final class Audio604850FallbackTask implements Runnable {

	final Audio604850 outer;
	final AudioItem item;

	Audio604850FallbackTask(Audio604850 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void run() {
		outer.removeDialog(Audio604850.TRACK_INFO_PROGRESS_DIALOG);
		outer.clearTrackState();
		outer.refreshTrackViews();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio604850.TRACK_INFO_DIALOG);
	}
}
