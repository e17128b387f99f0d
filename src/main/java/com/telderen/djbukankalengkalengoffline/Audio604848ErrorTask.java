/*
 * Runnable that, when run, closes the track info progress dialog on the given activity and shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.telderen.djbukankalengkalengoffline;

import android.widget.Toast;

final class Audio604848ErrorTask implements Runnable {
	
	final Audio604848 outer;
	
	Audio604848ErrorTask(Audio604848 outer) {
		this.outer = outer;
	}
	
	@Override public final void run() {
		outer.removeDialog(Audio604848.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
