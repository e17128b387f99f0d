/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. Each step is written as a PlaylistStatus name to private SharedPreferences, so the static
 * getters can report progress to other components. Results go out as local broadcasts, and a
 * loaded or expanded playlist becomes the static currentPlaylist. A cancel intent is acted on in
 * onStartCommand on the main thread, so it can flag the store or builder that the worker is using
 * at that moment.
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

public class Audio604848_PlaylistManager extends IntentService {
	

	/**
	 * Created in onCreate; every broadcast from this service stays inside the app process.
	 */
	private LocalBroadcastManager localBroadcaster;
	/**
	 * The store and builder are volatile because the worker thread assigns them while
	 * onStartCommand and onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy of the persisted status; broadcasts send its name, and onDestroy
	 * checks it so that a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	
	/**
	 * Shared between the service and its callers through the static accessors, and replaced
	 * whenever a load or an expansion succeeds.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}
	
	/**
	 * Every action and broadcast name begins with the string returned by getActionPrefix.
	 */
	private final static String
		ACTION_LOAD = "com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.action.LOAD",
		ACTION_CANCEL = "com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.action.CANCEL",
		ACTION_SAVE = "com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.action.EXPAND",
		
		BROADCAST_PLAYLIST_LOADED =
			"com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED =
			"com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED =
			"com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_LOAD_ERROR =
			"com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.broadcast.ERROR",
		BROADCAST_PLAYLIST_EXPANDED =
			"com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extra keys use a different prefix, which getActionPrefix does not match.
	 */
	private final static String
		EXTRA_MAX_AGE_MILLISECS = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILENAME = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.PLAYLIST_ID";
	

	
	private final static String
		PREFS_NAME = "com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager",
		PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always sets 0, which
	 * turns off the age check.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	
	public Audio604848_PlaylistManager() {
		super("Audio604848_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.";

	}

	static boolean isLoading(ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN until the first setStatus. The stored string always comes from name(), so
	 * valueOf maps it back; any other string would throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper _context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			statusValue = PlaylistStatus.valueOf(
				prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return statusValue;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper _context) {
		return getStatus(_context) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Max age 0 loads the stored playlist no matter how old it is.
	 */
	static Intent createLoadIntent(Context _context, String _filename) {
		Intent intent = new Intent(
			ACTION_LOAD,
			null, _context, Audio604848_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, _filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent == null) {
			return;
		}
		
		final String action = _intent.getAction();
		
		if (
			ACTION_LOAD.equals(action)
		) {
			// Set before any work, so isLoading is true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			
			final String
				filename = _intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMs =
				_intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS
				);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist sets the final status itself (FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING); the branches below only broadcast, and a cancel overrides that
			// status.
			Playlist loaded = loadPlaylist(filename, maxAgeMs);
			
			// A cancel flag, a cancelled store, or a builder cancelled during an earlier expand in
			// this instance all turn the result into CANCELLED_LOADING, even if a playlist was
			// loaded.
			if (
				cancelled ||
				(store != null && store.isCancelled()) ||
				(expander != null && expander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (loaded != null) {
				broadcastPlaylistLoaded(loaded, filename);
			}
			else {
				// The not-loaded broadcast carries the status that loadPlaylist left, such as
				// STALE or NOT_FOUND.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (
			ACTION_EXPAND.equals(action)
		) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expanded = null, current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured now so error broadcasts name the playlist the expansion started from, even
			// if currentPlaylist changes meanwhile.
			final String idAtStart = (current != null ? current.id :  null);
			// A missing extra gives 0, which is never a valid resource id, so getStringArray below
			// throws Resources.NotFoundException; callers must supply all four ids.
			final int
				filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
				titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
				descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
				trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = _intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, but savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean
				saveAfterExpanding =
					!"".equals(filename) &&
					_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (current != null ? current.id : null));
				return;
			}
			else if (current != null) {
				
				Resources resources = getResources();
				if (resources != null) {
					// Kept in a field so that a cancel arriving on the main thread can stop the
					// build.
					expander =
						new Playlist.PlaylistBuilder(
							this, current.id,
							current.name
						);
					if (expander != null) {
						String
							files[] = resources.getStringArray(filesResId),
							titles[] = resources.getStringArray(titlesResId),
							descriptions[] = resources.getStringArray(descriptionsResId),
							trackTypes[] = resources.getStringArray(trackTypesResId);
						
						// The id and name go to the builder's constructor; the other metadata is
						// copied from the current playlist.
						expander.description = current.description;
						expander.category = current.category;
						expander.author = current.author;
						expander.artwork = current.artwork;
						expander.ownerClass = current.ownerClass;
						
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during the build wins over whatever build returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, idAtStart);
				return;
			}
			
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// broadcastPlaylistExpanded also replaces currentPlaylist.
				AudioService.onPlaylistExpanded(expanded);
				broadcastPlaylistExpanded(expanded);
				// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
				// EXPANDED lasts only until the save starts.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, idAtStart);
			}
		}
		else if (
			ACTION_SAVE.equals(action)
		) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = _intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a null or empty filename ends with ERROR_SAVING and an
			// error broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		else if (
			ACTION_CANCEL.equals(action)
		) {
			// Just return.
		}
	}

	private Playlist loadPlaylist(String _filename, long _maxAgeMilliseconds) {
		Playlist loaded = null;
		// Assigned before loading so that onStartCommand can mark this store cancelled mid-load.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before the load, so time spent reading does not count toward
				// the age.
				final long
					now = System.currentTimeMillis();
				
				store.load(this, _filename);
				
				// A cancelled load returns null without changing the status; onHandleIntent then
				// records CANCELLED_LOADING.
				if (store.isCancelled()) {
					return loaded;
				}
				
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return loaded;
				}
				
				final long
					lastModified = store.savedTimeMillis, 
					age = now - lastModified;
				
				// With a positive max age, a save time in the future or an age over the limit is
				// STALE. For example, a max of 86,400,000 ms and a save two days old give an age
				// of 172,800,000, so null is returned.
				if (
					_maxAgeMilliseconds > 0 &&
					(
						age < 0 ||
						age > _maxAgeMilliseconds
					)
				) {
					setStatus(PlaylistStatus.STALE);
					return loaded;
				}
				
				loaded = store.createPlaylist(this);
				// A max age of zero or less always ends here as FRESH.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loaded);
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the store or
	 * builder the worker is using now. The cancel intent is still passed to super and later does
	 * nothing in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent _intent, int _flags, int _startId) {
		if (_intent != null) {
			if (
				ACTION_CANCEL.equals(_intent.getAction())
			) {
				cancelled = true; 
				if (store != null) {
					
					store.state =
						Playlist.PlaylistStore.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(_intent, _flags, _startId);
	}

	@Override public void onDestroy() {
		// A running or pending store is cancelled unless the status is SAVING, so shutdown does
		// not cut a save short.
		if (
			status != PlaylistStatus.SAVING &&
			store != null &&
			(
				store.isRunning() ||
				store.isPending()
			)
		) {
			store.state =
				Playlist.PlaylistStore.CancelState.CANCELLED;
		}
		if (expander != null) {
			if (
				expander.isRunning() ||
				expander.isPending()
			) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist _playlist, String _filename) {
		if (_playlist == null || _filename == null || "".equals(_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The field is replaced with a store wrapping the playlist, so a later cancel or onDestroy
		// sees the saving store, not an earlier load.
		store = new Playlist.PlaylistStore(_playlist);

		if (store != null) {
			try {
				store.save(this, _filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(_filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(_filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, _status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always sent; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String _filename, String _playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			EXTRA_STATUS, status.name()
		);
		if (_filename != null) {
			intent.putExtra(
				EXTRA_FILENAME, _filename
			);
		}
		if (_playlistId != null) {
			intent.putExtra(
				EXTRA_PLAYLIST_ID, _playlistId
			);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist _playlist) {
		if (_playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Replaced before sending, so receivers reading getCurrentPlaylist get the expanded
			// playlist.
			currentPlaylist = _playlist;

			intent.putExtra(
				EXTRA_PLAYLIST_ID, _playlist.id
			);
			localBroadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String _filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			EXTRA_STATUS, status.name()
		);
		intent.putExtra(
			EXTRA_FILENAME, _filename
		);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist _playlist, String _filename) {
		if (_playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Replaced before sending, so receivers reading getCurrentPlaylist get the loaded
			// playlist.
			currentPlaylist = _playlist;

			intent.putExtra(
				EXTRA_FILENAME, _filename
			);
			intent.putExtra(
				EXTRA_PLAYLIST_ID, _playlist.id
			);
			localBroadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String _filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			EXTRA_FILENAME, _filename
		);
		localBroadcaster.sendBroadcast(intent);
	}
}
