package com.telderen.djbukankalengkalengoffline;

import android.os.Environment;

// CachePrefs - the download cache settings of the app
public class CachePrefs
{
    /** Downloaded files are kept between sessions; when false the activities drop them on start. */
    public static boolean keepDownloads() { return true; }

    /** Downloads still queued from an earlier session are started again when an activity starts. */
    public static boolean unqueueOnStart() { return true; }

    /** The cache folder lives on the external storage, so it must be mounted writable. */
    public static boolean isStorageAvailable() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }
}
