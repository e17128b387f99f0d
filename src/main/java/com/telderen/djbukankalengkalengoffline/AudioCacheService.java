/*
 * Runs an Android service that holds the current audio cache map, which records for each source
 * URI whether and where its audio is stored. Downloads go to FileDownloader, map saves to
 * AudioCacheSaver, map loads to AudioCacheLoader, and downloads for other cache files to
 * AudioCacheUpdater. Their local broadcasts return through four inner receivers, which update the
 * map and re-broadcast AudioCache events. Maps pass between services through a static registry
 * keyed by cache filename. The filename fields match each reply to its request, activeDownloads
 * holds the foreground state, and onCreate must run before anything else.
 */
package com.telderen.djbukankalengkalengoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService - service that hosts and controls the cache maps
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static, so it is shared by every instance and outlives a destroyed service. It stays null
     * until the first registerCacheMap call with a usable name, which is why every reader checks
     * it for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;            // cache maps stored by name
    /**
     * Turns the outcome of a file deletion inside a map into an AudioCache broadcast: DELETED on
     * success, otherwise ERROR with a localized message naming the path. onDeleted reaches the
     * service through the outer reference, so broadcastManager must already be set by onCreate.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public void onDeleted(String fromURI, String fullPath, boolean success)
        {
            if (success)
                AudioCacheService.this.sendDeleted(fromURI, fullPath);
            else
                AudioCacheService.this.sendErrorMessage(
                        fromURI,
                        AudioCacheService.this.getString(
                                R.string.unable_to_delete_file,
                                fullPath)
                );
        }
    };
    /**
     * Built during construction with only the delete listener. statusListener is declared further
     * down, so it is still null while this initializer runs; onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);
    /**
     * An empty value means no cache file has been chosen yet. switchCache uses that to treat the
     * next file as the first one and carry the current entries into it.
     */
    private String currentFilename = "";                            // filename for current map
    /**
     * A file waiting to be loaded once a save finishes. Each of the three save outcomes in
     * AudioCacheSaverReceiver loads it and then resets it to empty, and loadCache clears it when
     * it starts loading that name.
     */
    private String queuedFilename = "";                             // file to load once idle
    /**
     * startSaver refuses a second save of the same name while this holds it, and the saver
     * receiver ignores replies for any other name. onCreate sets it to empty, and each save
     * outcome resets it to empty.
     */
    private String savingFilename;                                  // file currently being saved
    /**
     * Works like savingFilename for loads: loadCache skips a name that is already loading, and the
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when they name this file.
     */
    private String loadingFilename;                                 // file currently being loaded
    /**
     * When set, it receives every status change after the local broadcast has been sent.
     */
    private ItemStatusListener externalListener;                    // client status listener
    /**
     * Compared with lastChangeTime by hasChanged. Both start at zero, so a new service reports no
     * change until a status change or a load moves lastChangeTime ahead.
     */
    private long lastSaveTime;                                      // last time saved
    private long lastChangeTime;                                    // last time anything changed
    /**
     * Stores amap under filename, or removes the entry when amap is null. A null or empty filename
     * does nothing. The backing map is created on first use, and ConcurrentHashMap allows this
     * service and the helper services to read and write it at the same time.
     */
    public static void registerCacheMap(String filename, AudioCacheMap amap)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                // A null map means unregister, so callers clear an entry by passing null rather
                // than calling a separate remove.
                if (amap != null)
                    cacheMaps.put(filename, amap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns the map registered under filename, or null when the name is empty, nothing was ever
     * registered, or that name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Each of these four receivers is created and registered in onCreate, and unregistered and set
     * to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;              // receiver for file downloader service
    private AudioCacheSaverReceiver saverReceiver;                  // receiver for cache save service
    private AudioCacheLoaderReceiver loaderReceiver;                // receiver for cache load service
    private AudioCacheUpdaterReceiver updaterReceiver;              // receiver for cache updater service

    // AudioCacheSaverReceiver - receiver for AudioCacheSaver broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Acts only on replies whose FILENAME equals savingFilename, so results of saves started
         * elsewhere or for an earlier name are ignored. Each of the three outcomes ends the same
         * way: the save slot is cleared and a queued load is started.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // cache was successfully saved
            if ("com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");

                // Recording lastSaveTime here makes hasChanged false until the next status change
                // or load. A later saveIfChanged, for example in finishActiveDownload or
                // onDestroy, then skips the save.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
                {
                    // save current time as last save time
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    // re-broadcast the success message
                    AudioCacheService.this.sendSaved(filename);

                    // done saving that file
                    AudioCacheService.this.savingFilename = "";

                    // if a different file is waiting to be loaded, load it now
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        // loadCache already clears queuedFilename when it starts loading that
                        // name. The reset on the next line also covers the case where loadCache
                        // skipped the load because that name was already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            // cache save was cancelled
            else if ("com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");

                // A cancelled save sends CANCELLED with the filename but leaves lastSaveTime
                // alone, so the map still counts as changed and is saved again at the next
                // saveIfChanged.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
                {
                    // re-broadcast the cancellation
                    AudioCacheService.this.sendCancelled(filename);

                    // done saving that file
                    AudioCacheService.this.savingFilename = "";

                    // if a different file is waiting to be loaded, load it now
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            // error saving cache file
            else if ("com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");

                // The error is re-broadcast through sendError, which puts an empty FILE extra, so
                // listeners learn that a save failed but not which one.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
                {
                    // re-broadcast the error
                    AudioCacheService.this.sendError();

                    // done saving that file
                    AudioCacheService.this.savingFilename = "";

                    // if a different file is waiting to be loaded, load it now
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    // AudioCacheLoaderReceiver - receiver class for AudioCacheLoader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles loader replies in two modes. A normal load installs the map for the current
         * file. A load flagged MERGE_AND_DELETE folds another cache file into the current map and
         * then removes that file. Replies for a name that is no longer current are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // cache was successfully loaded
            if ("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    // Merge mode, started by loadAndMerge. The map registered under the loaded
                    // name receives the current map's entries, becomes the current map, and is
                    // registered under currentFilename, and the loaded file is then deleted and
                    // flagged as not found.
                    if (intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.MERGE_AND_DELETE", false))
                    {
                        // Stays false when no map is registered under the loaded name. In that
                        // case nothing is merged, nothing is deleted, and no LOADED broadcast is
                        // sent.
                        boolean merged = false;

                        // only need to worry about it if it's not the current file
                        if ((filename.length() > 0) && (!(filename.equals(currentFilename))))
                        {
                            // map registered under the loaded file's name
                            AudioCacheMap previousCache = AudioCacheService.getCacheMap(filename);

                            if (previousCache != null)
                            {
                                // The adopted map needs this service's listeners so that its
                                // deletions and status changes reach the AudioCache broadcasts.
                                previousCache.deleteListener = cacheDeleteListener;
                                previousCache.statusListener = statusListener;

                                // Skips the merge when both references are the same map, since
                                // merging a map into itself has nothing to add.
                                if ((previousCache != cacheMap) && (cacheMap != null))
                                    previousCache.mergeFrom(cacheMap);

                                cacheMap = previousCache;

                                // save the new cache map
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                // delete the file just loaded
                                File delFile = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where files written with openFileOutput are
                                // stored.
                                String delPath = delFile.getAbsolutePath();
                                if (delFile.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success)
                                                {
                                                    // don't care
                                                }
                                            });
                                    // The deletion runs as a task with a callback that ignores the
                                    // result. Whether the delete succeeds or not, the name is
                                    // still flagged as not found and dropped from the registry
                                    // below.
                                    deleteTask.execute(new String[]{delPath});
                                }

                                // Sets the not-found flag so that loadAndMerge never starts a
                                // merge for this name again.
                                markNotFound(AudioCacheService.this, filename);

                                // The merged map is registered under currentFilename, so the entry
                                // under the old name is removed; otherwise the registry would hold
                                // the same map under two names.
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);

                                merged = true;
                            }
                        }

                        // Moving lastChangeTime forward makes hasChanged true, so the next
                        // saveIfChanged writes the merged map to the current file.
                        if (merged)
                        {
                            // reset last changed time
                            lastChangeTime = System.currentTimeMillis();

                            // re-broadcast the loaded message
                            sendLoaded(filename);
                        }
                    }

                    // make sure the current filename hasn't changed
                    // since the file started loading
                    else if (filename.equals(currentFilename))
                    {
                        // build the cache map
                        setCurrentFile(filename, true);

                        // if the file in this broadcast was in the process queue,
                        // then we can unqueue it now
                        if (filename.equals(AudioCacheService.this.queuedFilename))
                            AudioCacheService.this.queuedFilename = "";

                        // reset last changed time
                        lastChangeTime = System.currentTimeMillis();

                        // re-broadcast the loaded message
                        sendLoaded(filename);

                        // clear the filename being loaded
                        loadingFilename = "";
                    }
                }
            }

            // cache load was cancelled
            else if ("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // make sure the current filename hasn't changed
                // since the file started loading
                String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");
                // A cancellation for any file other than the one loading is ignored, so an old
                // load cannot clear the slot of a newer one.
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }

            // load file not found
            else if ("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");

                // A missing merge source is flagged, so loadAndMerge does not try it again.
                // Because a merge never sets loadingFilename, this path sends no broadcast.
                if (intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }

                else
                {
                    // make sure the current filename hasn't changed
                    // since the file started loading
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                    {
                        // re-broadcast the error
                        AudioCacheService.this.sendError();

                        // clear the filename being loaded
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            // error while loading a file
            else if ("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");

                // Errors in merge mode are dropped silently. Only errors for the file in
                // loadingFilename are reported, and only those clear the slot.
                if (!(intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.MERGE_AND_DELETE", false)))
                {
                    // make sure the current filename hasn't changed
                    // since the file started loading
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                    {
                        // re-broadcast the error
                        AudioCacheService.this.sendError();

                        // clear the filename being loaded
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // AudioCacheUpdaterReceiver - receiver for AudioCacheUpdater broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles replies from AudioCacheUpdater, which records downloads that belong to cache
         * files other than the current one. A download that is still pending here is finished, so
         * activeDownloads goes down once for each such download.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // update saved, so broadcast the downloaded file
            String action = intent.getAction();
            if ("com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.PATH");

                    // if autoplay was requested, we can send the original intent now
                    if (intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY", false))
                    {
                        // The PendingIntent supplied with the download request is fired as soon as
                        // the file is recorded. If its sender has cancelled it, the send fails and
                        // the failure is ignored.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // When FileDownloaderReceiver already finished this download because the
                    // current map also had the item, the key is no longer pending, and only the
                    // DOWNLOADED broadcast is sent. Example: a download starts for file A, the
                    // user switches to file B, and B lacks the item; the download stays pending
                    // until this SAVED arrives.
                    if (AudioCacheService.this.isPendingDownload(key))
                    {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.sendDownloaded(key, path);
                        AudioCacheService.this.finishActiveDownload();
                    }
                    else
                        AudioCacheService.this.sendDownloaded(key, path);
                }
            }

            // update cancelled, so finish the pending download
            else if ("com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    // Cancellation and failure send no broadcast from here. They only release the
                    // download count so that the foreground state can end.
                    if (AudioCacheService.this.isPendingDownload(key))
                    {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.finishActiveDownload();
                    }
                }
            }

            // update failed, so finish the pending download
            else if ("com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    if (AudioCacheService.this.isPendingDownload(key))
                    {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.finishActiveDownload();
                    }
                }
            }
        }
    }

    // FileDownloaderReceiver - receiver for results of file download requests
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Translates FileDownloader broadcasts into map updates and AudioCache broadcasts. A reply
         * counts for the current map when its AUDIO_CACHE_FILENAME matches currentFilename or when
         * the current map already has the URI. Downloads for other cache files are forwarded to
         * AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isForCurrentPlaylist = false;
            // The cache filename was attached by download() when the request was made. If the
            // current file has changed since then, this no longer matches.
            String forFilename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.AUDIO_CACHE_FILENAME");
            if ((forFilename != null) && (forFilename.equals(currentFilename)))
                isForCurrentPlaylist = true;

            // download started
            if ("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI");
                // Only URIs that belong to the current map change its status. Adding the URI to
                // the pending set twice is harmless because the set holds each URI once.
                if ((fromURI != null) && (fromURI.length() > 0) &&
                        (isForCurrentPlaylist || (cacheMap.hasItem(fromURI))))
                {
                    String toPath = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH");
                    cacheMap.setItemStatus(fromURI, CacheItem.CacheState.DOWNLOADING);

                    // Marks the URI as pending so a repeated download() call for it returns early
                    // and the finish broadcast can be matched. This does not change
                    // activeDownloads; only download() increases it.
                    addPendingDownload(fromURI);

                    // broadcast the downloading status
                    AudioCacheService.this.sendDownloading(fromURI, toPath);
                }
            }

            // download completed
            if ("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isForCurrentPlaylist || (cacheMap.hasItem(fromURI)))
                    {
                        String toPath = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH");
                        cacheMap.setItemDownloaded(fromURI, true);
                        cacheMap.setItemStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // if autoplay was requested, we can send the original intent now
                        if (intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Read before removePendingDownload, because after removal
                        // isPendingDownload would always be false. Downloads for the current file
                        // finish the count even when they were never marked pending.
                        boolean onPendingList = isForCurrentPlaylist || isPendingDownload(fromURI);

                        // broadcast the downloaded status
                        removePendingDownload(fromURI);
                        sendDownloaded(fromURI, toPath);

                        if (onPendingList)
                            finishActiveDownload();
                    }

                    // Runs even when the block above already handled the URI, so a file belonging
                    // to another cache file is always recorded in that file as well.
                    if (!isForCurrentPlaylist)
                    {
                        String toPath = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH");

                        // the download belongs to another cache file, so hand it to the updater
                        if ((forFilename != null) && (!forFilename.isEmpty()) &&
                                (fromURI != null) && (!fromURI.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty()))
                        {
                            // The updater is started as a foreground service and receives a copy
                            // of every extra from the downloader's broadcast. The three explicit
                            // puts then make sure the filename, the key and the path are set.
                            Intent updaterIntent = new Intent("com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUDIO_CACHE_FILENAME", forFilename);
                            updaterIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // download progress update
            else if ("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isForCurrentPlaylist || (cacheMap.hasItem(fromURI)))
                    {
                        // Both counts default to zero when the extras are missing.
                        long progressBytes = intent.getLongExtra("com.telderen.djbukankalengkalengoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.telderen.djbukankalengkalengoffline.extra.TOTAL_BYTES", 0);

                        String filename = "";
                        String toPath = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH");
                        if (toPath != null)
                        {
                            // Shows only the last path segment in the notification, cutting at '/'
                            // or, if there is none, at '\'. Example: "/data/files/cache/abc.mp3"
                            // becomes "abc.mp3", and a path with neither separator is shown whole.
                            filename = toPath;
                            int offset = filename.lastIndexOf('/');
                            if (offset < 0)
                                offset = filename.lastIndexOf('\\');
                            if (offset >= 0)
                                filename = filename.substring(offset + 1);
                        }

                        // Because the shared builder is reused, the text and progress set here are
                        // kept until a later caller changes them. The update uses the same
                        // notification id that startForeground uses, so it replaces the foreground
                        // notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes ,false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // download cancelled
            else if ("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isForCurrentPlaylist || (cacheMap.hasItem(fromURI)))
                    {
                        cacheMap.setItemStatus(fromURI, CacheItem.CacheState.CANCELLED);

                        // The download count is released only for downloads of the current file or
                        // ones still marked pending, so a cancel that was already handled does not
                        // lower it a second time.
                        if (isForCurrentPlaylist || isPendingDownload(fromURI))
                        {
                            removePendingDownload(fromURI);
                            finishActiveDownload();
                        }
                    }
                }
            }

            // download aborted because of an error
            else if ("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isForCurrentPlaylist || (cacheMap.hasItem(fromURI)))
                    {
                        cacheMap.setItemStatus(fromURI, CacheItem.CacheState.ERROR);

                        // broadcast the error status
                        String errorMessage = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the FILE extra, without an
                        // ERROR_MESSAGE extra. When no message is given, the generic error with an
                        // empty FILE is sent instead.
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            sendError();

                        if (isForCurrentPlaylist || isPendingDownload(fromURI))
                        {
                            removePendingDownload(fromURI);
                            finishActiveDownload();
                        }
                    }
                }
            }
        }
    }

    // ItemStatusListener - broadcast status changes to our listeners and user
    private ItemStatusListener statusListener = new ItemStatusListener()
    {
        // Called by the current map on every status change. Moving lastChangeTime forward is what
        // makes the next saveIfChanged write the map. The same change is broadcast locally and
        // then passed to externalListener.
        @Override
        public void onStatusChanged(String fromURI, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusChange(fromURI, status);

            if (externalListener != null)
                externalListener.onStatusChanged(fromURI, status);
        }
    };

    // NOTIFICATION
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and then reused for every notification. The channel id must match the channel
     * that onCreate registers on Android O and later, or those versions cannot show the
     * notification. The builder is marked ongoing and alerts only once, so repeated progress
     * updates do not make a sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Holds the URIs with a download in flight. It is null whenever it is empty, so each reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    private void addPendingDownload(String fromURI)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(fromURI);
    }
    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String fromURI) { return ((pendingDownloads != null) && (fromURI != null) && (pendingDownloads.contains(fromURI))); }
    private void removePendingDownload(String fromURI)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromURI);
            // Dropping the empty set keeps the rule that an empty set is stored as null.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Counts downloads started by download() that have not yet been finished. The service stays in
     * the foreground while it is above zero.
     */
    private int activeDownloads;

    private void finishActiveDownload()
    {
        // Example: two download() calls bring the count to 2. The first finish leaves 1 and keeps
        // the notification; the second reaches 0, saves if anything changed, and leaves the
        // foreground. A surplus finish is clamped back to 0.
        activeDownloads--;

        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();

            // Passing true removes the download notification together with the foreground state.
            stopForeground(true);
        }
    }

    private void saveIfChanged()
    {
        // Saves under currentFilename. When no file has been chosen yet, that name is empty and
        // startSaver does nothing.
        if (hasChanged())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename)
    {
        // Saves without checking hasChanged.
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap amap)
    {
        // Does nothing for an empty name, a null map, or a name whose save is still running. A
        // second request for the same name is dropped rather than queued.
        if ((filename != null) && (filename.length() > 0) && (amap != null) && (!(filename.equals(savingFilename))))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver is given only the filename, so the map is placed in the static registry
            // under that name for the saver to find.
            AudioCacheService.registerCacheMap(filename, amap);

            intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
            savingFilename = filename;

            // Started as a foreground service so that it may run while the app is in the
            // background on newer Android versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Both times come from System.currentTimeMillis, so a change recorded in the same millisecond
     * as a save does not count as a change.
     */
    private boolean hasChanged() { return lastChangeTime > lastSaveTime; }

    final void loadCache(String filename)
    {
        // A load that is already running for the same name is not started again. loadingFilename
        // is set before the loader starts, so replies can be matched to it.
        if ((filename != null) && (filename.length() > 0) && (!(filename.equals(this.loadingFilename))))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(loadIntent);

            if (filename.equals(this.queuedFilename))
                this.queuedFilename = "";
        }
    }

    /**
     * Starts a load in merge mode for another cache file, skipping files flagged as not found and
     * the current file. The result arrives as a MERGE_AND_DELETE reply in
     * AudioCacheLoaderReceiver. loadingFilename is left untouched, so a merge does not block or
     * cancel a normal load.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0)
        {
            // don't bother trying to merge files that aren't there
            boolean notFound = false;

            if (filename.length() > 0)
            {
                // check whether the file was already marked as not found
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // The flag is stored under "notfound_" plus the filename in this service's private
                // preferences, the same key that markNotFound writes.
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + filename, false);
            }

            // don't load the current cache file or files we already couldn't find
            if ((!notFound) && (!(filename.equals(currentFilename))))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
                loadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    /**
     * Static and given a Context so it can run without this instance. apply() writes the flag
     * asynchronously, but later reads through the same preferences object already see the new
     * value.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null)
                {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Adopts the registered map for filename if one exists. Otherwise it creates and registers a new
     * map and starts loading it from disk. With mergeToNew, the entries of the outgoing map are
     * copied into the new or adopted one.
     */
    private void setCurrentFile(String filename, boolean mergeToNew)
    {
        // A map registered under the name, for example by the loader, takes precedence over
        // creating a new one.
        AudioCacheMap previousCache = AudioCacheService.getCacheMap(filename);
        if (previousCache == null)
        {
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            if (mergeToNew && (outgoing != null))
                cacheMap.mergeFrom(outgoing);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);

            // load whatever was stored in the previous file
            loadCache(filename);
        }
        else
        {
            // The adopted map may have been built elsewhere, so this service's listeners are
            // attached to it before it becomes current.
            previousCache.deleteListener = cacheDeleteListener;
            previousCache.statusListener = statusListener;

            // don't need to merge if there is only one cache
            if (mergeToNew && (cacheMap != null))
            {
                if (previousCache != cacheMap)
                    previousCache.mergeFrom(cacheMap);
            }

            cacheMap = previousCache;
        }

        currentFilename = filename;
    }

    /**
     * The AudioCache broadcasts are sent through LocalBroadcastManager, so only receivers inside
     * this app get them, and broadcastManager must already be set by onCreate.
     */
    final void sendLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    LocalBroadcastManager broadcastManager;

    final void sendSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError()
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is always empty here, unlike sendErrorMessage, which puts the URI in FILE and the
        // text in ERROR_MESSAGE.
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String fromURI, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", fromURI);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", fromURI);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", fromURI);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendStatusChange(String fromURI, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers can turn it back into a CacheState
        // with valueOf.
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.STATUS", status.name());
        intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the current cache file. Example: with no file chosen yet, switching to "a"
     * merges the entries already held into the map for "a". Switching later from "a" to "b" first
     * saves "a" unconditionally, then switches to "b" without merging, so the entries of "a" stay
     * only in "a".
     */
    public final void switchCache(String filename)
    {
        if (filename.length() > 0)
        {
            // if we already have a map, save it so it won't
            // be lost once we switch to a different one
            if (cacheMap != null)
            {
                // if this is the one we are already using, we are done
                if (filename.equals(currentFilename))
                    return;

                // this is the first cache file
                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    // The first file receives the entries added before any file was chosen, so
                    // nothing held in memory is lost.
                    setCurrentFile(filename, true);
                    return;
                }

                // Registering before saving lets both the saver and a later switch back to this
                // name find the same map in memory.
                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            setCurrentFile(filename, false);
        }
    }

    /**
     * These delegates do nothing once onDestroy has set the map to null.
     */
    public final void setItemProgress(String fromURI, int progress)
    {
        if (cacheMap != null)
            cacheMap.setItemProgress(fromURI, progress);
    }

    public final void setItemStatus(String fromURI, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setItemStatus(fromURI, status);
    }

    public final void setItemDownloaded(String fromURI, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setItemDownloaded(fromURI, downloaded);
    }

    /**
     * Same as download without overwrite, without autoplay and without a PendingIntent, so an item
     * that is already cached and still present on disk is reported as ALREADY_IN_CACHE instead of
     * being downloaded again.
     */
    public final boolean queueDownload(String fromURI)
    {
        return(download(fromURI, false, false, null));
    }

    public final void cancelDownload(String fromURI)
    {
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0))
        {
            // only queued or running downloads can be cancelled
            CacheItem.CacheState status = cacheMap.getItemStatus(fromURI);
            // Only an item whose status is QUEUED or DOWNLOADING is sent a cancel request. The
            // downloader answers with a CANCELLED broadcast, which releases the download count in
            // FileDownloaderReceiver.
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
            {
                Intent cancelIntent = new Intent("com.telderen.djbukankalengkalengoffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", fromURI);
                cancelIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final CacheItem getCacheItem(String fromURI)
    {
        if (cacheMap != null)
            return(cacheMap.getCacheItem(fromURI));
        // Each read falls back to an empty item, false, or an empty path when no map exists, for
        // example after onDestroy.
        return(CacheItem.empty());
    }

    public final boolean hasItem(String fromURI)
    {
        if (cacheMap != null)
            return(cacheMap.hasItem(fromURI));
        return(false);
    }

    public final boolean isCached(String fromURI)
    {
        if (cacheMap != null)
            return(cacheMap.isCached(fromURI));
        return(false);
    }

    public final String getCachePath(String fromURI)
    {
        if (cacheMap != null)
            return(cacheMap.getCachePath(fromURI));
        return("");
    }

    /**
     * The file of that name in the cache folder, where getCachePath puts each download.
     */
    public final String getFilePath(String fileName)
    {
        // Joins the map's cache directory with the given name without checking that the file
        // exists.
        if (cacheMap != null)
            return(new File(cacheMap.getCacheDirectory(), fileName).getPath());
        return("");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns a new binder that wraps this same service instance.
        return(new ServiceBinder<>(this));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a notification channel before a notification can be posted,
        // so the channel id here must match the one in getNotificationBuilder. Low importance with
        // lights and vibration off keeps download updates silent, and the secret visibility hides
        // them from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // set-up the cache map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        // Attached here rather than in the field initializer, because statusListener is declared
        // after cacheMap and is still null when that initializer runs.
        cacheMap.statusListener = statusListener;

        // create the event receiver for the FileDownloader
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // create the event receiver for the AudioCacheSaver
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts the save slot empty so that equals checks compare against a string, not
                // null.
                savingFilename = "";
            }
        }

        // create the event receiver for the AudioCacheLoader
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // create the event receiver for the AudioCacheUpdater
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telderen.djbukankalengkalengoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each command is routed by its action. START only makes sure the service is running, and
        // SET_ITEM is accepted but does nothing.
        String action = intent.getAction();

        // service start, nothing else to do
        if (action.equals("com.telderen.djbukankalengkalengoffline.AudioCache.action.START"))
        {
        }

        // start save of playlist cache
        else if (action.equals("com.telderen.djbukankalengkalengoffline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");
            // With no filename in the intent, the current file is saved. If neither is set,
            // startSaver receives an empty or null name and does nothing.
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0)))
                filename = currentFilename;

            // With ONLY_IF_CHANGED, the save runs only when a change happened after the last
            // successful save; without it, the save always runs.
            if ((!(intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.ONLY_IF_CHANGED", false))) || (hasChanged()))
                saveCache(filename);
        }

        // start load of a playlist cache
        else if (action.equals("com.telderen.djbukankalengkalengoffline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0)))
                filename = currentFilename;

            loadCache(filename);
        }

        // setting an item's status is not handled here
        else if (action.equals("com.telderen.djbukankalengkalengoffline.AudioCache.action.SET_ITEM"))
        {

        }

        // download a file
        else if (action.equals("com.telderen.djbukankalengkalengoffline.AudioCache.action.DOWNLOAD"))
        {
            String fromURI = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, autoplayIntent);
        }

        // delete a cache entry
        else if (action.equals("com.telderen.djbukankalengkalengoffline.AudioCache.action.DELETE"))
        {
            // delete the file
            String fromURI = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI");
            deleteCache(fromURI);
        }

        // don't restart the service if it gets killed
        return(Service.START_NOT_STICKY);
    }

    /**
     * Returns true when a download is pending, already cached, or just requested, and false when
     * nothing can start. Each call that gets past the pending check raises activeDownloads; the
     * cached and failure paths lower it again before returning. A successful request leaves it
     * raised until a finish broadcast arrives.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
    {
        // Returns before the count is raised, so asking again for a pending URI neither adds to
        // activeDownloads nor starts a second request.
        if (isPendingDownload(fromURI))
            return(true);

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Increments the count and goes foreground before any check. Paths that start no download
        // call finishActiveDownload themselves, so the count and the notification come down again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0))
        {
            // if it was already downloaded, we don't
            // need to issue a download request
            if ((!overwrite) && (cacheMap.isCached(fromURI)))
            {
                // the file may have been removed since it was downloaded
                String toPath = cacheMap.getCachePath(fromURI);
                File cachedFile = new File(toPath);
                // A file that was deleted from storage falls through to a new download, even
                // though the map still lists it as cached.
                if (cachedFile.exists())
                {
                    // set status to ready
                    cacheMap.setItemStatus(fromURI, CacheItem.CacheState.READY);

                    // broadcast that the file is already cached
                    Intent intent = new Intent();
                    intent.setAction("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", fromURI);
                    intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);

                    finishActiveDownload();
                    return (true);
                }
            }

            // QUEUED is set before the request goes out, which is also what lets cancelDownload
            // cancel it before the downloader replies.
            if (CachePrefs.isStorageAvailable())
            {
                // set status to queued
                cacheMap.setItemStatus(fromURI, CacheItem.CacheState.QUEUED);

                // make sure the cache directory exists
                File dir = new File(cacheMap.getCacheDirectory());
                // The return value is not checked; if the directory cannot be created, the
                // downloader finds out when it writes the file.
                dir.mkdirs();

                // generate a filename for the cached file
                String filename = cacheMap.generateFilename(fromURI);

                // store the filename so the cache path can be built from it
                cacheMap.setItemFilename(fromURI, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TO_PATH", cacheMap.getCachePath(fromURI));
                downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false. The overwrite parameter only
                // decides whether the cached-file check above is skipped.
                downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Lists text/html as an unacceptable type for the downloader, together with the
                // audio Accept header.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.telderen.djbukankalengkalengoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(downloadIntent);

                // Marks the URI pending only after the request is sent, so the early return at the
                // top applies to any later call for it.
                addPendingDownload(fromURI);

                return (true);
            }
        }

        // Reached for a null map, an empty URI, or unavailable storage. Releasing the count here
        // balances the increment made above.
        finishActiveDownload();
        return(false);
    }

    /**
     * Returns false only for a null map, an empty URI, unavailable storage, or an item that is not
     * cached. When the file exists, true means the delete has started, and the outcome arrives
     * later as DELETED or ERROR. A file already missing is unmarked at once with no broadcast.
     */
    public final boolean deleteCache(final String fromURI)
    {
        if (!((cacheMap == null) || (fromURI == null) || (fromURI.length() == 0)))
        {
            if (CachePrefs.isStorageAvailable())
            {
                if (this.cacheMap.isCached(fromURI))
                {
                    // delete the file
                    final String path = this.cacheMap.getCachePath(fromURI);
                    if (path != null)
                    {
                        if (path.length() > 0)
                        {
                            File file = new File(path);
                            if (file.exists())
                            {
                                // delete the file outside the UI thread
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                                // On success the entry stays in the map, marked not
                                                // downloaded and READY, so it can be downloaded
                                                // again.
                                                if (success) {
                                                    // remove from the map
                                                    AudioCacheService.this.cacheMap.setItemDownloaded(fromURI, false);
                                                    AudioCacheService.this.cacheMap.setItemStatus(fromURI, CacheItem.CacheState.READY);

                                                    AudioCacheService.this.sendDeleted(fromURI, path);
                                                } else {
                                                    // couldn't delete file!
                                                    AudioCacheService.this.sendErrorMessage(
                                                            fromURI,
                                                            AudioCacheService.this.getString(
                                                                    R.string.unable_to_delete_file,
                                                                    path));
                                                }
                                            }
                                        }
                                );
                                deleteTask.execute(new String[]{path});

                                return (true);
                            } else {
                                // file not found in storage, but we still need to
                                // remove from the map so we can download it again
                                this.cacheMap.setItemDownloaded(fromURI, false);
                                this.cacheMap.setItemStatus(fromURI, CacheItem.CacheState.READY);

                                return (true);
                            }
                        }
                        else
                        {
                            return(true);
                        }
                    }
                    else
                    {
                        return(true);
                    }
                }
            }
        }

        // nothing was deleted
        return(false);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind, instead of onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast reaches the service while it is being
        // torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // clean-up the cache save receiver
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        // clean-up the cache load receiver
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        // clean-up the cache updater receiver
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save before shutting down
        saveIfChanged();

        // clear references to eliminate possible memory leaks
        if (cacheMap != null)
        {
            // The map may stay reachable through the static registry. Clearing both listeners
            // drops its references back to this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // clear the cache map
        cacheMap = null;

        super.onDestroy();
    }
}
