package com.telderen.djbukankalengkalengoffline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

// AudioCacheMap - the cache entries of one playlist, keyed by audio URI; thread-safe
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        /** fromURI is the URI whose downloaded file at fullPath was deleted, or failed to be. */
        void onDeleted(String fromURI, String fullPath, boolean success);
    }

    /**
     * One instance shared by every caller, with no delete listener, so no deletion through it is
     * reported.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // the app's folder on the external storage, where every map keeps its downloads
    private static final String CACHE_FOLDER = "Android/data/com.telderen.djbukankalengkalengoffline/cache/audio";

    /**
     * These are read into a local before each call, so one set to null between the check and the
     * call can't throw.
     */
    CacheDeleteListener deleteListener;
    ItemStatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();  // guarded by this

    public AudioCacheMap(CacheDeleteListener deleteListener) { this.deleteListener = deleteListener; }

    public synchronized boolean hasItem(String fromURI) { return items.containsKey(fromURI); }

    /** A copy of the entry, or an empty one when the URI has none. */
    public synchronized CacheItem getCacheItem(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        // A copy, so the caller's changes never reach the entry outside the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        return (item != null) && item.saved;
    }

    /** Where the URI's file is (or goes) in the cache folder; "" before it has a file name. */
    public synchronized String getCachePath(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        if ((item == null) || (item.fileName.length() == 0))
            return "";
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    public String getCacheDirectory() { return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath(); }

    /**
     * The same name for the same URI: a hash of the URI, then its last path segment made safe
     * for a file name, e.g. "http://host/a/My Song.mp3?x=1" becomes "1f2e3d4c_My_Song.mp3".
     */
    public String generateFilename(String fromURI)
    {
        String name = fromURI;
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        // Cuts at whichever of '#' or '?' comes first, e.g. "a/b.mp3#t?x" becomes "a/b.mp3".
        if ((fragment >= 0) && (fragment < end)) end = fragment;
        if ((query >= 0) && (query < end)) end = query;
        name = name.substring(0, end);
        // With no '/', lastIndexOf gives -1 and the whole string is kept.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 80 characters, so the extension survives.
        if (name.length() > 80)
            name = name.substring(name.length() - 80);
        if (name.length() == 0)
            name = "audio";
        // A negative hash prints as its two's complement, always 8 hex digits, e.g. -1 gives
        // "ffffffff".
        return String.format("%08x_%s", fromURI.hashCode(), name);
    }

    public synchronized void setItemFilename(String fromURI, String fileName) { getOrAdd(fromURI).fileName = (fileName != null) ? fileName : ""; }

    /**
     * An unchanged status returns early and notifies no one. The listener runs after the lock is
     * released.
     */
    public void setItemStatus(String fromURI, CacheItem.CacheState status)
    {
        synchronized (this)
        {
            CacheItem item = getOrAdd(fromURI);
            if (item.state == status)
                return;
            item.state = status;
        }
        notifyStatus(fromURI, status);
    }

    /** Unmarking a download also deletes its file, if still there, and tells the delete listener. */
    public void setItemDownloaded(String fromURI, boolean downloaded)
    {
        CacheItem.CacheState status;
        String deletePath = null;
        // The path is worked out under the lock; the existence check and the deletion touch
        // storage, so they run outside it.
        synchronized (this)
        {
            CacheItem item = getOrAdd(fromURI);
            if (item.saved == downloaded)
                return;
            item.saved = downloaded;
            status = item.state;
            if ((!downloaded) && (item.fileName.length() > 0))
                deletePath = new File(getCacheDirectory(), item.fileName).getPath();
        }
        // The delete listener hears of the result from FileDeleteTask's callback, not from this
        // method.
        if ((deletePath != null) && new File(deletePath).exists())
            deleteFile(fromURI, deletePath);
        // Listeners get the item's state, not the saved flag.
        notifyStatus(fromURI, status);
    }

    public void setItemProgress(String fromURI, int progress)
    {
        CacheItem.CacheState status;
        synchronized (this)
        {
            CacheItem item = getOrAdd(fromURI);
            if (item.progress == progress)
                return;
            item.progress = progress;
            status = item.state;
        }
        notifyStatus(fromURI, status);
    }

    /**
     * Takes over the entries of other, the map in use until now, so they win over this map's,
     * except that an entry without a download never replaces one with a download.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Other's entries are copied under other's lock, then applied under this one. The two
        // locks are never held together, so two maps merging into each other at once can't
        // deadlock.
        Map<String, CacheItem> theirs = new HashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                theirs.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                // Mine saved and theirs not: mine stays. Every other case takes theirs.
                if ((mine == null) || (!mine.saved) || entry.getValue().saved)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the map as JSON, through a temporary file so a failed write keeps the old file. */
    void writeTo(File file) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("saved", item.saved)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        }
        // The file is {"items":[{"uri","fileName","saved","state","progress"}, ...]}, the format
        // readFrom expects.
        byte[] data = new JSONObject().put("items", array).toString().getBytes("UTF-8");

        // one writer at a time, as the saver and the updater may write the same file
        synchronized (AudioCacheMap.class)
        {
            File tmp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            // A failed rename leaves the old file in place and the new data in file.tmp.
            if (!tmp.renameTo(file))
                throw new IOException("Unable to replace " + file);
        }
    }

    /** Reads a map written by writeTo. A download cut off by the end of the app is queued again. */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try
        {
            // The whole file is read into memory before parsing.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0)
                data.write(buffer, 0, count);
        }
        finally
        {
            in.close();
        }

        AudioCacheMap amap = new AudioCacheMap(null);
        JSONArray array = new JSONObject(data.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = json.optString("fileName", "");
            item.saved = json.optBoolean("saved", false);
            item.progress = json.optInt("progress", 0);
            try
            {
                // An unknown state name becomes NONE instead of failing the whole load.
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
            }
            catch (IllegalArgumentException e)
            {
                item.state = CacheItem.CacheState.NONE;
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING)
                item.state = CacheItem.CacheState.QUEUED;
            // An entry without "uri" throws and fails the whole read. A repeated uri keeps its
            // last entry.
            amap.items.put(json.getString("uri"), item);
        }
        return amap;
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem getOrAdd(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    /**
     * Runs on the calling thread, outside the map's lock.
     */
    private void notifyStatus(String fromURI, CacheItem.CacheState status)
    {
        ItemStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromURI, status);
    }

    private void deleteFile(final String fromURI, final String path)
    {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public void onComplete(boolean success)
            {
                CacheDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(fromURI, path, success);
            }
        }).execute(path);
    }
}
