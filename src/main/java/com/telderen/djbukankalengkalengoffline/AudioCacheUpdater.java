package com.telderen.djbukankalengkalengoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * AudioCacheUpdater - records a finished download (KEY = its URI, PATH = its file) in the cache
 * map of another playlist, kept in the file AUDIO_CACHE_FILENAME of the app's files folder. The
 * map registered under that name is updated too, so a later switch to it sees the download.
 * Broadcasts SAVED, CANCELLED (the file is gone) or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification, R.string.status_downloading);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Other actions are dropped without any broadcast.
        if (!"com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.KEY");
        String path = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.PATH");

        String action;
        // The download must still be on disk. Otherwise nothing is recorded and CANCELLED goes
        // out.
        if (!new File(path).exists())
            action = "com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.CANCELLED";
        else
        {
            try
            {
                File file = getFileStreamPath(filename);
                AudioCacheMap amap = AudioCacheService.getCacheMap(filename);
                // The registered map comes first, so memory and file hold the same entries.
                // Otherwise the file is used, or an empty map when it doesn't exist yet.
                if (amap == null)
                    amap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);

                // Only the file name is stored. getCachePath rebuilds the full path from the cache
                // folder.
                amap.setItemFilename(key, new File(path).getName());
                // Marking as downloaded never deletes; only unmarking does.
                amap.setItemDownloaded(key, true);
                amap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                amap.writeTo(file);
                action = "com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException | JSONException e)
            {
                action = "com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras (KEY, PATH, AUDIO_CACHE_FILENAME) are copied into the reply for the
        // receiver.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
