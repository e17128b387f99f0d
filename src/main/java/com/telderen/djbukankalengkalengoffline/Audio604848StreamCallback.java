package com.telderen.djbukankalengkalengoffline;

/**
 * Receives stream lookups for one track and passes them on to the activity.
 */
final class Audio604848StreamCallback implements OnlineInfoTask.Listener {
	
	final Audio604848 outer;
	final AudioItem item;
	
	Audio604848StreamCallback(Audio604848 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	
	@Override public final void onInfoReceived(StreamInfo _streamInfo) {
		outer.showTrackInfo(item, _streamInfo);
	}

	@Override public final void onHtmlReceived(String _html, int _responseCode) {
		// Only response codes -3 and -1 store the returned HTML; every other code drops it.
		if (_responseCode == -3 || _responseCode == -1) {
			outer.lastHtml = _html;
		}
	}
}
