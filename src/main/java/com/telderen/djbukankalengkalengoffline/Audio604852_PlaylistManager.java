/*
 * Runs playlist loading, expansion and saving as queued background work, each request picked by
 * its intent action, and reports the outcome through local broadcasts. Every step writes a
 * PlaylistStatus both to a volatile field and to shared preferences, so other components can poll
 * progress through the static readers without a service instance. A loaded or expanded playlist is
 * kept in a static field that callers read through getCurrentPlaylist, and expand and save both
 * work on that field, so a load must come first. Cancellation arrives on the main thread and flags
 * the running store or builder, which the worker checks after each step.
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

public class Audio604852_PlaylistManager extends IntentService {


    protected static final String ACTION_PREFIX = "com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.";
    /**
     * Cuts ACTION_PREFIX at its final dot, so the preferences file name is the prefix without the
     * trailing period.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
    /**
     * Extras use their own prefix, so extra keys do not share the action strings' leading part.
     */
    private static final String EXTRA_PREFIX = "com.telderen.djbukankalengkalengoffline.PlaylistManager.";

    //ACTIONS
     protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
     static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
     protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * This action is acted on in onStartCommand, on the main thread, so it can take effect while
     * the worker thread is still busy with an earlier request.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //BROADCASTS
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry the current status name, so a receiver can tell which operation
     * failed and how.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    //EXTRAS
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request; once true, any load or expand still running in this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
 /**
  * The store in use by the current load or save; kept in a field so that a cancel request or
  * onDestroy can mark it cancelled.
  */
 private  volatile  Playlist.PlaylistStore store;
  /**
   * The builder in use by the current expansion; kept in a field so that a cancel request or
   * onDestroy can cancel it mid-build.
   */
  private volatile   Playlist.PlaylistBuilder expander;


     public Audio604852_PlaylistManager(){super("Audio604852_PlaylistManager");}


    /**
     * Static, so it outlives this service instance and is visible to any component that calls
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the file through a new PlaylistStore, reports SAVED and
     * broadcasts the filename. An IOException becomes ERROR_SAVING without any saved broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename){

       if(playlistToSave==null || filename==null || "".equals(filename)){
           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
           return;
       }

        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistStore(playlistToSave);

        if(store ==null){
            return;
        }else{

            try{
                store.save(this, filename);


            }catch(IOException e){

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;

            }

        }

        setStatus(PlaylistStatus.SAVED);

       Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(savedIntent);

    }


/**
 * A max age of 0 makes loadPlaylist skip its staleness check, so a load built here accepts a saved
 * file of any age.
 */
static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
           Audio604852_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
}

/**
 * commit() writes synchronously, so a readStatus call from another component sees the new value as
 * soon as this method returns.
 */
private void setStatus(PlaylistStatus status){

    this.status = status;

    SharedPreferences prefs = this.getSharedPreferences(
            SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);

    if(prefs != null){
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null){
            editor.putString("STATUS", status.name());
            editor.commit();
        }

    }


}


/**
 * Reads this.status, so callers must call setStatus before this method for the broadcast to carry
 * the right reason.
 */
private void broadcastError(String filename, String playlistID){

    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    if(filename!=null) errorIntent.putExtra(EXTRA_FILENAME, filename);
    if(playlistID!=null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcaster.sendBroadcast(errorIntent);

}

static Playlist getCurrentPlaylist(){ return currentPlaylist;}

/**
 * Reads the persisted status instead of the field, so it works from any context without a bound
 * service.
 */
static boolean isExpanding(ContextWrapper context){
    return readStatus(context) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context){

    PlaylistStatus savedStatus = readStatus(context);

    return (savedStatus == PlaylistStatus.LOADING ||
    savedStatus == PlaylistStatus.EXPANDING);

}

static boolean isSavingOrExpanding(ContextWrapper context){
    PlaylistStatus savedStatus = readStatus(context);

    return (savedStatus == PlaylistStatus.SAVING ||
            savedStatus == PlaylistStatus.EXPANDING);
}

/**
 * Falls back to UNKNOWN when nothing has been stored yet; valueOf turns the stored name back into
 * the constant that setStatus wrote.
 */
static PlaylistStatus readStatus(ContextWrapper context){

    //get the saved status
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
            SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS"))
        savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return savedStatus;
}

public static String getActionPrefix(){return ACTION_PREFIX;}

static void setCurrentPlaylist(Playlist playlist){currentPlaylist = playlist;}


    /**
     * The broadcaster must be set here, before any intent is handled, because every outcome path
     * sends through it.
     */
    @Override
    public void onCreate(){
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Leaves a save in progress to finish so the file is not left half written, but cancels a
     * pending or running load and any expansion.
     */
    @Override
    public void onDestroy(){

        if(status!=PlaylistStatus.SAVING && store!=null &&
                (store.isPending()
                || store.isRunning()))
                    store.state = Playlist.PlaylistStore.CancelState.CANCELLED;

        if(expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent){


        if(intent==null) return;

        String action = intent.getAction();

        if(ACTION_LOAD.equals(action)){ //Load a Playlist

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing extra defaults to one day, while createLoadIntent always sends 0 to
            // disable the check.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if( filename==null || "".equals(filename)){

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError( filename,  null);
                 return;

            }


            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);


            // Checked before the null result, because a cancelled load also returns null and must
            // be reported as a cancellation, not as not-loaded.
            if(cancelled
                    || (store!=null && store.isCancelled())
                    || (expander!=null && expander.isCancelled()) ){

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError( filename,  null);
                return;

            }else if(playlist == null){

                // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist,
                // which tells the receiver why nothing was loaded.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(notLoadedIntent);

            }else{

                if (playlist != null ){

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    //put the playlist in memory for the AudioPlayer to pick up
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            }

        }else if(ACTION_EXPAND.equals(action)){


            // Expansion rebuilds the current in-memory playlist with the tracks from four
            // string-array resources, keeping its id, name and metadata.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistToExpand = this.currentPlaylist;
             String currentPlaylistID=null;

            if(playlistToExpand!=null){

                currentPlaylistID = playlistToExpand.id;

            }else{

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            }


            // Each ID must name a string array; 0 is the default when the caller leaves an extra
            // out.
            int trackFileArrayResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int trackTitleArrayResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int trackDescriptionArrayResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeArrayResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist=null;

            if(cancelled){

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError( null, playlistToExpand.id);
                return;

            }else if(playlistToExpand!=null) {

                Resources resources = this.getResources();

                    if (resources != null) {

                        // Passes the old id and name, so the expanded playlist keeps the identity
                        // that receivers already hold.
                        this.expander = new Playlist.PlaylistBuilder(this, playlistToExpand.id, playlistToExpand.name);

                        if (expander != null) {

                            String[] trackFiles = resources.getStringArray(trackFileArrayResourceID);
                            String[] trackTitles = resources.getStringArray(trackTitleArrayResourceID);
                            String[] trackDescriptions = resources.getStringArray(trackDescriptionArrayResourceID);
                            String[] trackTypes = resources.getStringArray(trackTypeArrayResourceID);

                            // Metadata is copied from the current playlist before the tracks are
                            // added, so build() produces a complete replacement.
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.artwork = playlistToExpand.artwork;
                            expander.category = playlistToExpand.category;
                            expander.ownerClass = playlistToExpand.ownerClass;

                            expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();

                        }

                    }

                }

            // A cancel that arrives during addTracks or build wins over a built result.
            if(expander!=null && expander.isCancelled()){

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistID);
                return;

            }else if(expandedPlaylist!=null) {

                // The status, the AudioService callback and currentPlaylist are all updated before
                // the broadcast, so a receiver that calls getCurrentPlaylist sees the expanded
                // playlist.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);


                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                //put the playlist in memory for the AudioPlayer to pick up
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);


                // Saving changes the status again, to SAVED or ERROR_SAVING, and sends its own
                // broadcast after the expanded one.
                if(saveAfterExpanding){


                    savePlaylist(expandedPlaylist, filename);
                }

            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistID);

            }

        }else if (ACTION_SAVE.equals(action)) {//write a Playlist instance to a file


            // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlistToSave = this.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);

        }else if (ACTION_CANCEL.equals(action)) {//handled in onStartCommand()


        }

    }


    /**
     * Returns the playlist and sets FRESH only when the file loads, has not failed and is within
     * the age limit. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){

        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        // Starts as the generic failure and is narrowed to NOT_FOUND by the more specific catch
        // clause below.
        PlaylistStatus failureStatus = PlaylistStatus.ERROR_LOADING;

        if(store !=null){

            // The time is taken before the file is read, so the age is measured from the moment
            // the load began.
            try{
                //note the current time
                long currentTime = System.currentTimeMillis();

                //load the stored playlist from the file
                store.load(this, filename);

                // A cancelled load returns null without changing the status, so onHandleIntent
                // can then report the cancellation; a failed one is an ERROR_LOADING.
                if(store.isCancelled() || store.hasFailed()){

                    //early cancellation
                    if(!store.isCancelled()) setStatus(failureStatus);
                    return null;

                }

                //check the age of the stored playlist
                long savedTime = store.savedTimeMillis;

                long ageMilliseconds = currentTime - savedTime;

                // A negative age means the saved time is later than now, and it is treated as
                // stale too. For example, with a one-day limit of 86,400,000 ms, a playlist saved
                // at 1,000 and loaded at 86,401,000 has an age of 86,400,000 and is still fresh,
                // while one loaded at 86,402,000 is stale.
                if(maxAgeMilliseconds>0L
                        && ( ageMilliseconds<0L
                        || ageMilliseconds>maxAgeMilliseconds) ){

                    //the playlist is too old
                    setStatus(PlaylistStatus.STALE);

                    return null;

                }

                // The status becomes FRESH only after createPlaylist succeeds.
                playlist = store.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return playlist;

            }catch(FileNotFoundException e){
                //the file doesn't exist

                failureStatus = PlaylistStatus.NOT_FOUND;

            }catch (IOException e) {

                e.printStackTrace();
            }

            // Reached only through one of the two catch clauses, because every path inside the try
            // block returns.
            setStatus(failureStatus);

        }

        return playlist;


    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the store and
     * builder at once instead of waiting behind the current request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        if(intent!=null){

            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)){

                // The worker checks this flag together with the store and builder states after
                // each step.
                cancelled = true;

                if(store!=null) store.state = Playlist.PlaylistStore.CancelState.CANCELLED;

                if(expander!=null) expander.cancel();

                // The cancel intent is still passed to super and queued, where onHandleIntent
                // matches it and does nothing.
                this.stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);
    }


}
