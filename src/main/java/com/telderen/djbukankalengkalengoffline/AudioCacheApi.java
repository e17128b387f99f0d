package com.telderen.djbukankalengkalengoffline;

// AudioCacheApi - the type AudioCacheService implements and the activities' cache session fields
// hold; the activities call the service's methods on AudioCacheService itself
public interface AudioCacheApi
{
}
