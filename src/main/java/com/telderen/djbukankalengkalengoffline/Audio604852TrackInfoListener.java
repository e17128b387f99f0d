package com.telderen.djbukankalengkalengoffline;

final class Audio604852TrackInfoListener implements Mp3TagInfoListener {
	private final Audio604852 owner;
	private final AudioItem item;

	Audio604852TrackInfoListener(Audio604852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTagInfoRead(Mp3TagInfo mp3TagInfo) {
		// Dialog 3 is closed before dialog 2 opens with the filled-in fields.
		owner.removeDialog(3);
		Audio604852.access$5300(owner);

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
		Audio604852.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio604852.access$5500(owner);
		owner.showDialog(2);
	}
}
