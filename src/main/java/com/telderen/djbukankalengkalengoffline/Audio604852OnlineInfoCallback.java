package com.telderen.djbukankalengkalengoffline;

final class Audio604852OnlineInfoCallback implements OnlineInfoTask.Listener {
	private final Audio604852 owner;
	private final AudioItem item;

	Audio604852OnlineInfoCallback(Audio604852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onHtmlReceived(String streamUrl, int responseCode) {
		// Only the -1 and -3 codes keep the stream URL on the owner; every other value is ignored.
		switch(responseCode) {
			case -1:
			case -3:
				owner.lastBadStreamUrl = streamUrl;
				break;
		}
	}
}
