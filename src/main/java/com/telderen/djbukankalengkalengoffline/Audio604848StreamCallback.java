package com.telderen.djbukankalengkalengoffline;

/**
 * Receives stream lookups for one track and passes them on to the activity.
 */
final class Audio604848StreamCallback implements OnlineInfoTask.Listener {
	
	final Audio604848 outer;
	final AudioItem item;
	
	Audio604848StreamCallback(Audio604848 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override public final void onInfoReceived(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override public final void onHtmlReceived(String streamUrl, int responseCode) {
		// Only response codes -3 and -1 store the stream URL; every other code drops it.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadStreamUrl = streamUrl;
		}
	}
}
