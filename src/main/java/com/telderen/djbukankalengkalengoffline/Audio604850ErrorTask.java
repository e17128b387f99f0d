/*
 * Runnable that, when run, closes the track info progress dialog on the given activity and shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.telderen.djbukankalengkalengoffline;

import android.widget.Toast;

final class Audio604850ErrorTask implements Runnable {

	final Audio604850 outer;

	Audio604850ErrorTask(Audio604850 outer) {
		this.outer = outer;
	}

	@Override public final void run() {
		outer.removeDialog(Audio604850.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
