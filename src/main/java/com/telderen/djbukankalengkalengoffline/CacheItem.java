package com.telderen.djbukankalengkalengoffline;

// CacheItem - the cache entry of one audio URI in an AudioCacheMap
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, READY, PLAYING, PAUSED, STOPPED, ERROR, CANCELLED }

    public CacheState state = CacheState.NONE;      // download or playback state
    public String fileName = "";                    // name of the downloaded file in the cache folder
    public boolean saved;                           // the file is downloaded and kept in the cache
    public int progress;                            // playback position in milliseconds

    /** A new entry that is not in any map. */
    public static CacheItem empty() { return new CacheItem(); }

    /**
     * Field-by-field copy. All fields are primitives, an enum or a String, so changing the copy
     * leaves this entry as it is.
     */
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.saved = saved;
        item.progress = progress;
        return item;
    }
}
