package com.telderen.djbukankalengkalengoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings, kept in the default shared preferences. */
public final class PodcastPreferences {

	/** Preference holding a PlayerType name. */
	private static final String PREF_PLAYER_TYPE = "com.telderen.djbukankalengkalengoffline.PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/** The player type the preference names; STREAM when it is unset or names no type. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_TYPE, null);
		if (name != null) {
			try {
				// valueOf throws for a name no constant has. The catch turns that into the STREAM
				// default.
				return PlayerType.valueOf(name);
			} catch (IllegalArgumentException e) {
				// an unknown name: the default below
			}
		}
		return PlayerType.STREAM;
	}
}
