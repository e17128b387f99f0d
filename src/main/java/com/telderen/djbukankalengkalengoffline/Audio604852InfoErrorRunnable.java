package com.telderen.djbukankalengkalengoffline;

import android.widget.Toast;

final class Audio604852InfoErrorRunnable implements Runnable {
	private final Audio604852 owner;

	Audio604852InfoErrorRunnable(Audio604852 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes the loading dialog first so it does not stay up behind the failure toast.
		owner.removeDialog(Audio604852.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
