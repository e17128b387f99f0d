package com.telderen.djbukankalengkalengoffline;

import android.app.PendingIntent;

// AudioCacheApi - what the activities ask of their bound AudioCacheService
public interface AudioCacheApi
{
    void loadAndMerge(String filename);

    void switchCache(String filename);

    boolean download(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromURI);

    void cancelDownload(String fromURI);

    boolean deleteCache(String fromURI);

    void setItemProgress(String fromURI, int progress);

    void setItemStatus(String fromURI, CacheItem.CacheState status);

    void setItemDownloaded(String fromURI, boolean downloaded);

    boolean hasItem(String fromURI);

    CacheItem getCacheItem(String fromURI);

    String getFilePath(String fileName);
}
