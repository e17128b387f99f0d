package com.telderen.djbukankalengkalengoffline;

import android.content.Context;

/** The app's name, as the share texts give it. */
public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the app's label (android:label), 0 when the label is no resource. */
	public static int getNameResId(Context context) {
		// labelRes is 0 when android:label is a literal string rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The string nameResId, or the app's label when nameResId is no resource (0 or -1). */
	public static String getName(Context context, int nameResId) {
		if (nameResId > 0) return context.getString(nameResId);
		// loadLabel also covers a literal label.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
