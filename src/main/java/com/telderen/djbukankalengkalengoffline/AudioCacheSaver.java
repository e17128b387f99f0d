package com.telderen.djbukankalengkalengoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * AudioCacheSaver - writes the cache map registered with AudioCacheService under FILENAME to the
 * file of that name in the app's files folder, and broadcasts SAVED, CANCELLED (no map is
 * registered, so there is nothing to save) or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Goes foreground on every start, before super queues the intent for the worker thread.
        goForeground(this, R.id.audio_cache_saver_notification, R.string.saving_audio_cache);

        return super.onStartCommand(intent, flags, startId);
    }

    /** Goes foreground, as AudioCacheService starts the saver and the updater, with a notification titled titleId. */
    static void goForeground(Service service, int id, int titleId)
    {
        // "audio_cache" is the channel AudioCacheService creates
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(titleId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Another start with the same id replaces the notification instead of adding one.
        service.startForeground(id, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");
        String action;
        // The registered map is written as it is in memory. Nothing is read back from the file
        // first.
        AudioCacheMap amap = AudioCacheService.getCacheMap(filename);
        if (amap == null)
            action = "com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.CANCELLED";
        else
        {
            try
            {
                // Goes through filename.tmp under AudioCacheMap's class lock, so it never
                // interleaves with the updater's write of the same file.
                amap.writeTo(getFileStreamPath(filename));
                action = "com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e)
            {
                action = "com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
