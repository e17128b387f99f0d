package com.telderen.djbukankalengkalengoffline;

final class Audio604852TrackInfoListener implements TrackInfoListener {
	private final Audio604852 owner;
	private final AudioItem item;

	Audio604852TrackInfoListener(Audio604852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo mp3TagInfo) {
		// Dialog 3 is closed before dialog 2 opens with the filled-in fields.
		owner.removeDialog(3);
		owner.clearTrackState();

		owner.trackInfoTitle = item.title;
		if (mp3TagInfo != null)	{
			owner.trackInfoArtist = mp3TagInfo.artist;
			owner.trackInfoAlbum = mp3TagInfo.album;
			owner.trackInfoYear = mp3TagInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackViews();
		owner.showDialog(2);
	}
}
