// A plain stand-in for the ad service: it loads no ads and leaves contentAdLayout empty.
package com.telderen.djbukankalengkalengoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/** Would fill contentAdLayout with a content ad; the stand-in leaves it empty. */
	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	/** Would reload the ads shown; the stand-in has none. */
	public static void refresh() {
	}
}
