/*
 * Swaps the loading dialog for the track info dialog using only the AudioItem: the owner's title
 * and description come from the item, artist, album, year and shoutcast are blanked, views are
 * cleared, refreshed and updated, and the info dialog is shown.
 */
package com.telderen.djbukankalengkalengoffline;

final class Audio604852ShowInfoRunnable implements Runnable {
	private final Audio604852 owner;
	private final AudioItem item;

	Audio604852ShowInfoRunnable(Audio604852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio604852.GETTING_TRACK_INFO_DIALOG_ID);
		owner.clearTrackState();
		owner.refreshTrackViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio604852.TRACK_INFO_DIALOG_ID);
	}
}
