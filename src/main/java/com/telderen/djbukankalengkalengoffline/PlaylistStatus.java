package com.telderen.djbukankalengkalengoffline;

/**
 * State of a playlist manager's last LOAD, EXPAND or SAVE, stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes names already stored unreadable as it.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
