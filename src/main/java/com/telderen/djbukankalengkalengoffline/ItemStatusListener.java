package com.telderen.djbukankalengkalengoffline;

// ItemStatusListener - told when an entry of an AudioCacheMap changes
public interface ItemStatusListener
{
    /**
     * Gets the URI of the changed entry and the state it now has.
     */
    void onStatusChanged(String fromURI, CacheItem.CacheState status);
}
