/*
 * Handles a track info result by closing the loading dialog and opening the info dialog. Title and
 * description always come from the AudioItem; artist, album and year come from trackInfo when it
 * is non-null and are empty strings otherwise, and shoutcast is always empty.
 */
package com.telderen.djbukankalengkalengoffline;

final class Audio604852TrackInfoListener implements TrackInfoListener {
	private final Audio604852 owner;
	private final AudioItem item;

	Audio604852TrackInfoListener(Audio604852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// The loading dialog is closed before the info dialog opens with the filled-in fields.
		owner.removeDialog(Audio604852.GETTING_TRACK_INFO_DIALOG_ID);
		owner.clearTrackState();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null)	{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		// Unlike the item-only runnable, views are refreshed after the fields are filled, just
		// before the dialog opens.
		owner.refreshTrackViews();
		owner.showDialog(Audio604852.TRACK_INFO_DIALOG_ID);
	}
}
