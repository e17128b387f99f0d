/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, picking the job
 * from the intent's action, which is getActionPrefix plus a suffix. Each step records a
 * PlaylistStatus both in the volatile status field and in a private SharedPreferences file, so the
 * static helpers readStatus, isLoading, isExpanding and isSaving can report progress to other
 * components. Results go out as local broadcasts: loaded, not-loaded, expanded, saved, or an error
 * carrying the status name. The static currentPlaylist holds the last loaded or expanded playlist;
 * EXPAND and SAVE work on it, so without a prior LOAD or setCurrentPlaylist they report errors.
 * CANCEL is handled in onStartCommand on the main thread by setting flags that the worker checks
 * after each job step.
 */
package com.telderen.djbukankalengkalengoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604850_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must match the full string.
     */
    public static String getActionPrefix() {
        return "com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.";
    }

    public Audio604850_PlaylistManager() {
        super("Audio604850_PlaylistManager");
    }

    /**
     * Kept in a field, not a local, so that onStartCommand and onDestroy on the main thread can
     * cancel a build running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Nothing here clears this flag, so once a CANCEL arrives, every later LOAD or EXPAND handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save; shared with the main-thread cancel paths, which mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance within the process and is what EXPAND and
     * SAVE read.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the age check in loadPlaylist; an intent lacking this extra instead
     * gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(Audio604850_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio604850_PlaylistManager.class);
        result.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null on a stale file, a missing file, an I/O error, or a cancelled or failed store;
     * the first three set their own status, while cancel or failure leaves LOADING for
     * onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Age is measured from the moment loading began, not from when it finished.
                final long startLoadTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: max age one day (86,400,000 ms) and a file saved 90,000,000 ms
                    // before the load began gives an age over the limit, so STALE is set and null
                    // is returned.
                    final long ageMilliseconds = startLoadTime - store.savedTimeMillis;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMilliseconds > 0 &&(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the same preferences file and key that setStatus writes; returns UNKNOWN when no
     * status was ever stored, and Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio604850_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return  (playlistStatus == PlaylistStatus.LOADING ||
                 playlistStatus == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return  (playlistStatus == PlaylistStatus.SAVING ||
                 playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles intents one at a time on its worker, so a CANCEL queued there
            // could not reach a running job; checking it here on the main thread lets it reach the
            // running store and builder.
            if ((Audio604850_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, where onHandleIntent's CANCEL branch
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is not marked cancelled on destroy; in any other state a pending
        // or running store is.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Needs a non-null playlist and a non-empty filename; bad arguments and I/O errors alike end
     * in ERROR_SAVING and an error broadcast, and the return after success skips that tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Audio604850_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio604850_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                                        "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME");

                // Without the extra, playlists older than one day are treated as stale.
                final long maxAgeMilliseconds = intent.getLongExtra(
                                                "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                DateUtils.DAY_IN_MILLIS);

                if (filename != null &&
                    !"".equals(filename)) {

                    // Blocks until the store finishes or is cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked after loading and wins over any result, so a
                    // cancelled load never broadcasts PLAYLIST_LOADED even when a playlist came
                    // back.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(Audio604850_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(Audio604850_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Audio604850_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local once, so a setCurrentPlaylist during expansion cannot swap the
                // playlist being built.
                final Playlist playlistToExpand = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;

                    // All four resource IDs default to 0 when missing; getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers must
                    // supply each one.
                    final int filesResId = intent.getIntExtra(
                            "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titlesResId = intent.getIntExtra(
                            "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionsResId = intent.getIntExtra(
                            "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypesResId = intent.getIntExtra(
                            "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(
                            "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a null filename still passes this check when
                    // the extra is true; savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpand = ( !("".equals(filename)) &&
                                           intent.getBooleanExtra(
                                                   "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes id and name up front; the copies below carry the
                            // other metadata over to the expanded playlist.
                            expander = new Playlist.PlaylistBuilder(this, playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.ownerClass = playlistToExpand.ownerClass;
                                // The four arrays go in as files, titles, descriptions, track
                                // types.
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder overrides any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio604850_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Runs after the expanded broadcast, moving status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((Audio604850_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again, but only when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(
                                              "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME"));
            } else if ((Audio604850_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                //Do nothing
            }
        }
    }

    /**
     * Writes the volatile field first, then commits synchronously, so readStatus in another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        SharedPreferences sharedPreferences = getSharedPreferences("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", playlistStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so each caller sets the status first; filename and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio604850_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
