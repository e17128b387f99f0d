package com.telderen.djbukankalengkalengoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Activity that lists one playlist, which its playlist manager loads from the saved file or, when
 * there is none, builds from the track arrays and expands (then saves). A tap plays the track
 * through the bound AudioService; a long press offers the track's info.
 */
public class Audio604848 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog; they must differ from each other.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/** Context menu group of the Track info item; the item id carries the track index. */
	private static final int MENU_TRACK_INFO = 6;

	/** Asset tracks are under the folder named by the id's part before the last '/'. */
	private static final String PLAYLIST_ID = "Audio604848/playlist_604848";
	private static final String PLAYLIST_FILE_NAME = "Audio604848_playlist.json";

	private static final String MANAGER_PREFIX = "com.telderen.djbukankalengkalengoffline.Audio604848.PlaylistManager.";
	private static final String MANAGER_EXTRA = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.";
	private static final String INTENT_EXTRA_TRACK_INDEX = "com.telderen.djbukankalengkalengoffline.extra.TRACK_INDEX";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String INTENT_EXTRA_PLAYLIST_LOAD_INTENT = "com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Shared by all instances; isReachable keeps no state.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recycler;
	private Playlist playlist;

	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	/** True from a successful bindService until unbindService. */
	private boolean serviceBound;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be AudioService's ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// A service already playing this list shares its object with the screen.
			showPlaylist(playlist);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// serviceBound stays true here, so onStop still unbinds.
			audioService = null;
		}
	};

	// Track info: the fields the dialog shows, and the request under way.
	boolean showingTrackInfo;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/** The stream URL whose statistics page was last found unusable. */
	volatile String lastBadStreamUrl;
	private View trackInfoView;
	private int trackInfoScrollY;
	private AudioItem pendingItem;
	private InfoTask pendingTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio604848_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		recycler.setLayoutManager(new LinearLayoutManager(this));

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			// A restored progress dialog asks for this item's info again.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// A recreated screen waits for a load or expansion already under way, whose broadcast
		// brings the list; a new one always asks, as the stored status may be left over from a
		// process that died.
		if (savedInstanceState == null || !Audio604848_PlaylistManager.isLoading(this)) {
			loadPlaylist();
		} else {
			showPlaylist(Audio604848_PlaylistManager.getCurrentPlaylist());
		}

		// Set the volume controls to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!serviceBound) {
			// Bind to the service so that calls to methods can be made
			serviceBound = bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The receiver lives only from onStart to onStop; broadcasts sent outside that span are
		// recovered in onRestart.
		if (playlistReceiver == null) {
			IntentFilter playlistActionFilter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
			playlistActionFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			playlistActionFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			playlistActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, playlistActionFilter);
		}
	}

	/**
	 * Broadcasts sent while the screen was stopped were missed: the stored status tells what the
	 * manager did meanwhile.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus status = Audio604848_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			showPlaylist(Audio604848_PlaylistManager.getCurrentPlaylist());
		} else if (status == PlaylistStatus.SAVED ||
				(playlist == null && !Audio604848_PlaylistManager.isLoading(this))) {
			// Load the saved list
			loadPlaylist();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist unless it is already being saved, or expanded (which saves it)
		if (playlist != null && !Audio604848_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (serviceBound) {
			// Once unbound, the service object is no longer used.
			unbindService(audioConnection);
			serviceBound = false;
			audioService = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// A cancelled loader calls no listener; posted results are dropped with the screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// Drops posted error, fallback and dialog runnables, which would touch a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only while a request is under way.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the track info dialog is shown and inflated.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				savedInstanceState.putInt("TrackInfoScrollY", scrollView.getScrollY());
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
	}

	/** Asks the manager for the saved list; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers. */
	private void loadPlaylist() {
		startService(Audio604848_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
	}

	/**
	 * No saved list: when one of the entries is a playlist file, the manager expands the track
	 * arrays on its worker thread and saves the result (PLAYLIST_EXPANDED follows); otherwise the
	 * list is built from the arrays here and shown.
	 */
	private void buildPlaylist() {
		// The check for a playlist file entry decides between manager-side expansion and a local
		// build.
		boolean expandable = Playlist.isExpandable(this, R.array.Audio604848_track_types, R.array.Audio604848_track_files);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		if (!expandable) {
			// loadFromResources returns the builder to continue with.
			builder = builder.loadFromResources(this, R.array.Audio604848_track_files,
					R.array.Audio604848_track_titles, R.array.Audio604848_track_descriptions,
					R.array.Audio604848_track_types);
		}
		builder.ownerClass = getClass().getName();
		Playlist built = builder.build();
		// The manager expands its current playlist, so it must be set before EXPAND is sent.
		Audio604848_PlaylistManager.setCurrentPlaylist(built);
		if (expandable) {
			// This explicit intent reaches Audio604848_PlaylistManager. The application context
			// keeps the screen out of it.
			Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio604848_PlaylistManager.class);
			intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio604848_track_files);
			intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio604848_track_titles);
			intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio604848_track_descriptions);
			intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio604848_track_types);
			intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
			intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
			startService(intent);
		} else {
			showPlaylist(built);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio604848_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
		// The manager saves its current playlist.
		Audio604848_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows newList (null: no change). When the service holds the same list, its object is shown
	 * instead, so that screen and service share the current track and state.
	 */
	private void showPlaylist(Playlist newList) {
		// A null list keeps the one already shown.
		if (newList == null) return;
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		playlist = newList.isSameAs(serviceList) ? serviceList : newList;
		// The adapter is created once; later lists are swapped into it.
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		if (adapter == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604848));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	/**
	 * Hands this playlist to the service and plays the track. The PLAY intent names the playlist
	 * and carries its load intent, so a service not yet bound (holding no list or another one)
	 * has the manager load the saved list and then plays the track.
	 */
	private void playTrack(int trackIndex) {
		// An index outside the list is ignored.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		playlist.setCurrentIndex(trackIndex);
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// The selected track starts from its beginning rather than resuming.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
		}
		Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra(INTENT_EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
		intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX, Audio604848_PlaylistManager.getActionPrefix());
		Intent playlistLoadIntent = Audio604848_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
		// With flags 0, an equal intent and request code would return an existing PendingIntent,
		// so the request code comes from IdGenerator.next().
		intent.putExtra(INTENT_EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
		startService(intent);
		// The current track's row is drawn activated and bold
		recycler.getAdapter().notifyDataSetChanged();
	}

	@Override
	public final void onTrackSelected(int position) {
		playTrack(position);
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			// This is an empty menu
			return;
		}
		AudioItem selectedItem = playlist.getItem(index);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			// The item id carries the track index, which onContextItemSelected reads back.
			menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == MENU_TRACK_INFO && playlist != null) {
			AudioItem selectedItem = playlist.getItem(item.getItemId());
			if (selectedItem != null) {
				pendingItem = selectedItem;
				// Show a progress message; onPrepareDialog starts the loader
				showDialog(TRACK_INFO_PROGRESS_DIALOG);
			}
			// The selection is consumed even when no item is found at that index.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel the pending task
					if (pendingTask != null) {
						pendingTask.cancel(true);
					}
					clearTrackState();
					// removeDialog drops the cached dialog, so onCreateDialog builds a fresh one
					// next time.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			});
			return progress;
			case TRACK_INFO_DIALOG:
			// Each newly created dialog replaces trackInfoView, which the fill and scroll code
			// use.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					// Clearing the flag keeps a recreated screen from refilling and reshowing the
					// dialog.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			default :
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The track info dialog is filled from the track fields. The progress dialog starts the loader
	 * for the pending item; the helpers then close it and show the track info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				updateTrackViews();
				refreshTrackViews();
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			final AudioItem item = pendingItem;
			if (item == null) {
				// With no item (nothing pending or restored), the error is posted instead of a
				// load.
				handler.post(new Audio604848ErrorTask(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose statistics page was found unusable is not asked again
				if (!item.uri.equals(lastBadStreamUrl)) {
					OnlineInfoTask task = new OnlineInfoTask(new Audio604848StreamCallback(this, item));
					pendingTask = task;
					task.execute(item.uri);
				} else {
					handler.post(new Audio604848FallbackTask(this, item));
				}
			} else if (item.isAsset()) {
				AssetInfoLoader task = new AssetInfoLoader(new Audio604848InfoCallback(this, item));
				pendingTask = task;
				try {
					// A non-empty audio folder is prefixed to the asset path.
					String assetFile = item.uri;
					String audioFolder = playlist != null ? playlist.audioFolder : null;
					if (audioFolder != null && !"".equals(audioFolder)) {
						assetFile = audioFolder + "/" + assetFile;
					}
					// openFd throws for an asset stored compressed, which ends in the error below.
					AssetFileDescriptor afd = getAssets().openFd(assetFile);
					task.execute(afd);
				} catch (IOException e) {
					e.printStackTrace();
					// The request is forgotten before the error is posted.
					clearTrackState();
					handler.post(new Audio604848ErrorTask(this));
				}
			} else {
				// Open the media file to read its metadata
				MetadataTask task = new MetadataTask(new Audio604848InfoCallback(this, item));
				pendingTask = task;
				task.execute(item.uri);
			}
		}
	}

	/**
	 * Called by Audio604848StreamCallback with the stream's statistics (StreamInfo.empty() or null:
	 * none); shows them in the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Cleared first so that a later cancel of the progress dialog does not cancel a finished
		// task.
		clearTrackState();
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				String shoutcast;
				// Compared by identity, so only the very object StreamInfo.empty() returns counts
				// as empty.
				if (info == null || info == StreamInfo.empty()) {
					trackTitle = item.title;
					shoutcast = "";
				} else {
					final String ln = System.getProperty("line.separator");
					// A status value of 0 is reported as offline; any other value as online.
					String status = info.status == 0 ?
					getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
					if (info.getSongTitle().length() > 0) {
						// For example, "Radio" with the song "Song" becomes "Radio", two line
						// separators, then "Song".
						trackTitle = item.title + ln + ln + info.getSongTitle();
					} else {
						trackTitle = item.title;
					}
					shoutcast = status + ln + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ln +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + ln +
					getString(R.string.metadata_max_listeners, info.maxListeners) + ln +
					getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackShoutcast = shoutcast;
				// A stream has no artist, album or year; the empty strings hide those sections.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
			}
		});
	}

	/**
	 * Forgets the request under way (so a cancel of the progress dialog no longer applies) and the
	 * previous dialog's scroll position.
	 */
	void clearTrackState() {
		pendingTask = null;
		pendingItem = null;
		// The next dialog starts at the top.
		trackInfoScrollY = 0;
	}

	/** Puts the track fields into the track info dialog's views. */
	void updateTrackViews() {
		if (trackInfoView != null) {
			TrackInfo.fillDialog(trackInfoView, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
		}
	}

	/**
	 * Hides each empty section of the track info dialog with its heading and divider line, and
	 * scrolls a shown description to trackInfoScrollY.
	 */
	void refreshTrackViews() {
		if (trackInfoView == null) return;
		TrackInfo.showSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
		TrackInfo.showSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
		TrackInfo.showSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
		TrackInfo.showSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
		if (TrackInfo.showSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription)) {
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is posted so it runs after layout, when the restored offset can take effect.
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604848_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The style argument does not change the answer.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The toolbar takes the theme's colours; this screen has nothing else to colour. */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the manager's actions under MANAGER_PREFIX are handled.
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action) ||
					(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Show the loaded or expanded playlist, which the manager holds
				showPlaylist(Audio604848_PlaylistManager.getCurrentPlaylist());
			} else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved list (or it could not be read): build it from the resources
				buildPlaylist();
			}
		}
	}
}
