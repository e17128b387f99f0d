package com.telderen.djbukankalengkalengoffline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss" (65000 gives "1:05"). Minutes
 * are not wrapped into hours; a negative time counts as 0.
 */
public final class TimeFormatter {
    public static String format(int millis) {
        // Integer division drops the milliseconds: 59999 gives "0:59", and 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
