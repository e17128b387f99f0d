/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. Track data comes either
 * straight from resource arrays or, when Playlist.isExpandable says so, through the playlist
 * manager service, whose results arrive as local broadcasts. A bound AudioCacheService tracks
 * downloads, and CacheRefreshTask brings its per-track states in line with the files and the
 * playback state. Services and receivers are bound and registered in onStart and released in
 * onStop. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * activity's and the service's playlist. A per-row context menu can set a track as ringtone,
 * notification or alarm sound, share it, manage its download, control playback, or open a
 * track-info dialog filled by background loaders.
 */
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Gets row taps and context-menu building from AudioListAdapter through the two listener
 * interfaces, and clicks on the control buttons through View.OnClickListener.
 */
public class Audio604850 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
	 * them: 2 is the finished info dialog, 3 is the progress dialog shown while info loads.
	 */
	static final short TRACK_INFO_DIALOG = 2;
	static final short TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Shared cache store that the cache service loads and merges when it connects, before it
	 * switches to ACTIVITY_CACHE_FILE_NAME for this activity.
	 */
	private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

	/**
	 * Keys in the getAppPreferences file. The value is the enum's name(), read back with valueOf
	 * in getShuffleMode and getRepeatMode.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Track-index extra on play intents sent to the audio service, both direct ones and the
	 * deferred play intent that runs after a download.
	 */
	private static final String INTENT_EXTRA_TRACK_INDEX = "com.telderen.djbukankalengkalengoffline.extra.TRACK_INDEX";
	private static final String ACTIVITY_CACHE_FILE_NAME = "Audio604850_cache.dat";
	private static final String INTENT_EXTRA_FROM_URI = "com.telderen.djbukankalengkalengoffline.extra.FROM_URI";
	private static final String INTENT_EXTRA_AUTOPLAY_INTENT = "com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY_INTENT";
	private static final String INTENT_EXTRA_AUTOPLAY = "com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY";
	private static final String INTENT_EXTRA_PLAYER_TYPE = "com.telderen.djbukankalengkalengoffline.extra.PLAYER_TYPE";
	private static final String INTENT_EXTRA_TITLE = "com.telderen.djbukankalengkalengoffline.extra.TITLE";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_PLAYLIST_LOAD_INTENT = "com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Builds "audio_event" by lower-casing the fixed prefix. Callers invoke it and discard the
	 * result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * -1 means the app-name resource has not been looked up yet. onCreate resolves it, and the
	 * share actions use it for fallback text when no track description is available.
	 */
	int appNameResId = -1;

	private static final String SAVED_PLAYER_STATE_KEY = "playerState";
	private static final String SAVED_TRACK_INDEX_KEY = "currentTrack";
	private static final String SAVED_LIST_POSITION = "listIndex";

	private static final String STATUS_TEXT = "StatusText";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * A single checker shared by every instance. isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * While a set-sound request is pending, holds the sound type (1 ringtone, 2 notification, 3
	 * alarm). The same number is used as the runtime-permission request code, so
	 * onRequestPermissionsResult can tell the sound type from the code. -1 means nothing is
	 * pending. Every outcome path resets it.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index that goes with permissionRequestCode. -1 when nothing is pending. Cleared
	 * together with it.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Last text given to setTrackTitle. It is saved under STATUS_TEXT across recreation and
	 * compared with the no_track string to decide whether the now-playing text may overwrite the
	 * title.
	 */
	private String statusText;
	/**
	 * True when the track resources are handled by the playlist manager service. In that case the
	 * playlist arrives by broadcast, onStop saves it, and onRestart may reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected or refreshList first sees both a playlist and a service clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set true when a non-configuration instance is retained, and reset in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Refresh menu item whose expanded action view shows progress. It stays null until the options
	 * menu exists, and also when refresh was removed from the menu.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a progress request made before refreshItem existed, so onCreateOptionsMenu can
	 * replay it. It is also kept across recreation.
	 */
	private boolean progressPending;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is kept across recreation.
	 */
	private boolean refreshPending;

	/**
	 * The list shown here. It can be a different object from the service's playlist even when
	 * isSameAs matches; onServiceConnected adopts the service's instance in that case.
	 */
	private Playlist playlist;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one showing instead
	 * of queueing a second toast.
	 */
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private TextView timeTotalView;

	/**
	 * Tint for active controls. The start value is replaced by applyThemeColors in onCreate and
	 * again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from
	 * activeColor.
	 */
	private int inactiveColor = -536870913;


	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set when bindService is called, so onStart and playTrack do not bind twice while a
	 * connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Feature switches for context-menu entries and the share action bar item. populateContextMenu
	 * and onContextItemSelected check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Phase of the blink cycle. Each tick of the blinker flips it, so the current-time label
	 * alternates between visible and invisible while playback is paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Taken from the binder's weak reference when the service connects. It can be null before
	 * that, after onDestroy, or if the reference is gone, so every use checks it.
	 */
	private AudioService audioService;

	/**
	 * Created and registered with the local broadcast manager in onStart, then unregistered and
	 * nulled in onStop. The null checks there stop a receiver being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * On connect, stores the service, syncs the controls, reconciles the service's playlist with
	 * the one loaded here, and consumes any pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef.get() may return null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio604850.this.serviceBound = true;
			// The service is bound. In case it already is playing an item,
			// synchronize the UI
			Audio604850.this.refreshPlaybackUi();
			// A paused session on this playlist starts blinking at once, because no STATE_CHANGED
			// broadcast arrives for a state that already exists.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio604850.this.startBlinking();
			}

			if (playlist != null && audioService != null) {
				// Compare to see if the service's playlist is the same one we loaded.
				Playlist serviceList = audioService.getPlaylist();
				// The service has nothing loaded, so it takes this playlist from position 0 with
				// auto-resume off.
				if (serviceList == null || serviceList.size() == 0) {
					// Save the playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When both lists describe the same playlist, the activity switches to the
					// service's object so the current index and playback state are shared. The
					// adapter is moved to it too.
					boolean listsAreSame = playlist.isSameAs(serviceList);
					if (listsAreSame) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// A track index passed through AUTO_PLAY_TRACK takes priority over
				// autoplay-on-start; both flags are cleared once used so a later reconnect does
				// not start playback again. As in refreshList, a running session is not interrupted.
				boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Example: the intent carried AUTO_PLAY_TRACK 3 and the service is stopped, so
				// track 3 plays. If the service is paused on a different playlist it also plays.
				// If the service is playing, nothing starts, but both flags are still cleared.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) Audio604850.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayAutoPlay) Audio604850.this.playTrack(0);
					autoPlayOnStart = false;
				}
			}
			// Indicators follow the saved preference values, because getShuffleMode and
			// getRepeatMode read the preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			Audio604850.this.serviceBound = false;
		}
	};

	/**
	 * True while the track info dialog is meant to be showing. It is kept across recreation, and
	 * in onCreate it makes loadPlaylist use a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Created in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog refills it each time the
	 * dialog is shown again.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description. onSaveInstanceState reads it from the scroll
	 * view, refreshTrackViews restores it, and showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the info dialog. The fields are saved and restored in the instance state so
	 * the dialog can be rebuilt after recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is loading. It is saved under "GettingTrackInfo", so onCreate treats a
	 * restored value as a restore in progress, and onPrepareDialog starts loading again from it.
	 */
	AudioItem pendingItem;
	/**
	 * Loader started by onPrepareDialog. It is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	InfoTask pendingTask;
	/**
	 * Stream URI for which isNotKnownBad returns false, so onPrepareDialog posts
	 * Audio604850FallbackTask instead of a new online lookup. Being volatile, a write from a
	 * worker thread is seen on the UI thread.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * On connect, sets up the cache service's stores and starts CacheRefreshTask to sync the cache
	 * states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio604850.this.cacheBound = true;
			// The shared audio cache file is loaded and merged before the service switches to this
			// activity's own cache file.
			audioCacheService.loadAndMerge(AUDIO_CACHE_FILE_NAME);
			audioCacheService.switchCache(ACTIVITY_CACHE_FILE_NAME);
			// Bring the cache item states in line with the files and the playback state
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio604850.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio604850.this.cacheBound = false;
			// Disconnect clears the binding flag and cacheSession. audioCacheService keeps its
			// reference.
			Audio604850.this.cacheSession = null;
		}
	};
	private AudioCacheApi cacheSession;
	private LocalBroadcastManager localBroadcastManager;
	private CacheRefreshTask cacheTask;

	/**
	 * The timer runs this runnable repeatedly to make the current-time label flash. startBlinking
	 * and stopBlinking switch it on and off.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText or the time-text setup has looked the label
			// up.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Audio604850.this.blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created with the thread that builds the activity, so posted runnables run on the UI thread.
	 * Info loaders use it to touch dialogs safely.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second while playing. The seek bar and current-time label
	 * are updated, and the runnable reposts itself only while isPlaying stays true, so the chain
	 * ends on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					String time = "0:00";
					// A position of -1 means none is available. The bar is given -1 and the label
					// falls back to "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(progress);
					}
					setCurrentTimeText(time);
					if (audioService.isPlaying()) {
						// Continue progress updates while playing audio
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the AUTO_PLAY_TRACK intent extra. -1 means none. It takes priority over
	 * autoPlayOnStart and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for a track: the title, then album, artist and year in parentheses
	 * joined by commas, then the URI for remote items, all passed into the listening_to string.
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With no
	 * title, only the URI is used.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String caption = item.title;
			if (caption != null && caption.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (artist != null && artist.length() > 0) hasArtist = true;
				if (year != null && year.length() > 0) hasYear = true;
				if (hasAlbum || hasArtist || hasYear) {
					caption += " (";
					if (hasAlbum) {
						caption += album;
						if (hasArtist) caption += ", " + artist;
						if (hasYear) caption += ", " + year;
					} else if (hasArtist) {
						caption += artist;
						if (hasYear) caption += ", " + year;
					} else if (hasYear) caption += year;
					caption += ")";
				}
				text = caption;
				// The address is added only for remote items. For local files the path would not
				// help the person receiving the share.
				if (item.isRemote()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) text = uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets track trackIndex as sound type 1, 2 or 3. It first needs WRITE_EXTERNAL_STORAGE. If
	 * that is granted, it calls setTrackAsRingtone at once and clears the pending fields.
	 * Otherwise it stores them and requests the permission, with the sound type as the request
	 * code, so onRequestPermissionsResult can finish the job.
	 */
	private void setTrackAsSound(int soundType, int trackIndex) {
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says an explanation is due, the request is sent only after the
			// user confirms the dialog. Refusing or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							// Request the permission. A callback method will
							// handle the response
							ActivityCompat.requestPermissions(Audio604850.this, new String[] {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
							default :
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// We need to request WRITE_EXTERNAL_STORAGE before setting a sound
				// A callback method will handle the response
				ActivityCompat.requestPermissions(this, new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			// We already have the right to write to external storage,
			// set the specified sound
			switch (soundType) {
				case 1:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillis is passed to the playlist manager with the load request. onCreate passes one
	 * day normally and 0 while track info is being shown or restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load the playlist
		// Create an intent
		Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.action.LOAD", null, this, Audio604850_PlaylistManager.class);
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", "Audio604850_playlist.json");
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears pending state at once so a late cancel of the progress dialog does nothing. The
	 * dialog work is then posted to the UI thread: remove the progress dialog, fill the info
	 * fields, and show TRACK_INFO_DIALOG, which onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		clearTrackState();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String shoutcast;
					// Without stream data, or when the empty instance is returned, only the item
					// title is shown and the stream section stays empty, so refreshTrackViews
					// hides it.
					if (info == null || info == StreamInfo.empty()) {
						infoTitle = item.title;
						shoutcast = "";
					} else {
						// The song title goes below the item title after a blank line. Five stat
						// lines follow: status (0 means offline), current and unique listeners,
						// peak, max and bitrate.
						final String ln = System.getProperty("line.separator");
						String status = info.status == 0 ?
						getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
						if (info.getSongTitle().length() > 0) {
							infoTitle = item.title + ln + ln + info.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						shoutcast = status + ln + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ln +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + ln +
						getString(R.string.metadata_max_listeners, info.maxListeners) + ln +
						getString(R.string.metadata_bitrate, info.bitrate);
					}
					infoShoutcast = shoutcast;
					// Artist, album and year are blanked because stream info does not supply them.
					// Their sections are then hidden.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, then updates the
	 * indicator, saves the mode name, and shows the toast unless the text is null or empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
		Playlist activeList = null;

		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			activeList = audioService.getPlaylist();
		}

		if (activeList != null) {
			activeList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;
				if (playlist != null) {
					// The service list is reshuffled only when hasSameOrder says it does not
					// already match the order just set on playlist. This keeps the service and the
					// display in step.
					doShuffle = !activeList.hasSameOrder(playlist);
				}
				if (doShuffle) {
					// Shuffle the active list to ensure consistency
					activeList.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, newMode.name());
				// commit writes synchronously, so a following getShuffleMode sees the new value.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Shuffle on keeps the current drawable and tints it active. Off resets the drawable and tints
	 * it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			} else {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets repeat mode on the service first, then on this playlist, then updates the indicator and
	 * preference and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		// Is there an active audio service?
		if (audioService != null) {
			// Save the repeat mode in the audio service
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Maps each mode to an icon and tint: OFF uses the repeat icon inactive, ALL_TRACKS the repeat
	 * icon active, ONE_TRACK the repeat-one icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Create the confirm dialog
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(messageText)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of the play and pause buttons. A true playing flag counts only if the
	 * service holds this playlist, so playback of another list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing;
		if (isPlaying) {
			if (!isPlayingThisPlaylist()) isPlaying = false;
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (!isPlaying) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * that the file at the service's path for that name exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns true for any non-null URI that differs from lastBadStreamUrl, and false for null.
	 */
	private boolean isNotKnownBad(String uri) {
		if (uri != null && !uri.equals(lastBadStreamUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Needed before any default sound can be set, even when storage access is already granted. OK
	 * opens the system write-settings page for this package with request code 50. onActivityResult
	 * then rechecks and resumes with the stored type and index.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		// We need WRITE_SETTINGS to set any default sounds
		// even if we already have the right to write to external storage
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					// This will take the user to the system settings page;
					// onActivityResult handles the response
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 50);
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
					default :
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Gives newPlaylist to the service while trying to keep the playing item current. If the
	 * service has no list, newPlaylist is set directly. If the service's list neither equals the
	 * activity's playlist nor isSameAs newPlaylist, the method returns and the service keeps its
	 * own list.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist mergedList = audioService.getPlaylist();
			if (mergedList != null) {
				Playlist.prepareMerge();
				if (!mergedList.isEqualTo(playlist)) {
					if (!mergedList.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the active item selected in the new playlist
					int activeIndex = mergedList.getCurrentIndex();
					// The service list's index is trusted only if it points at the service's
					// current item. Otherwise the item is looked up in the new list, first by
					// equality and then by URI. Example: the current item sits at index 4 in the
					// old list and 6 in the new one, so indexOf returns 6 and index 6 becomes
					// current.
					if (activeIndex == -1 || !AudioItem.areEqual(mergedList.getItem(activeIndex), audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							activeIndex = newPlaylist.indexOf(activeItem);
							if (activeIndex == -1) {
								// Look for an audio item with the same URI
								activeIndex = newPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							activeIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(activeIndex)) {
						newPlaylist.setCurrentIndex(activeIndex);
					}
				}
				// The playback state is copied so the new list reports the service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A foregroundColor of -1 means the colour is taken from the toolbar theme's text colour. If
	 * no theme resolves, activeColor keeps its earlier value. The inactive tint comes from
	 * ThemeUtils.getInactiveColor, or equals the active tint without a theme. All controls are
	 * tinted, and shuffle and repeat start as inactive.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int templateResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (templateResId != 0) {
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, templateResId));
				this.activeColor = foregroundColor;
			}
		} else {
			this.activeColor = foregroundColor;
		}
		this.inactiveColor = this.activeColor;
		int templateResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (templateResId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColors(this, templateResId), this.activeColor);
		}


		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and that a ringtone is only set on a device with telephony.
	 * Then SetRingtoneService is started with the item, the playlist's audio folder and the type.
	 * Each failed check shows a long toast.
	 */
	private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				// Get the track
				AudioItem selectedSong = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedSong = playlist.getItem(trackIndex);
				}
				if (selectedSong != null) {
					// Make sure this track is not a live stream
					if (selectedSong.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Make sure this is not a ringtone action taking place on a device without telephony
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Create an intent
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.telderen.djbukankalengkalengoffline.SetRingtoneService.AUDIO_ITEM", selectedSong);
					intent.putExtra("com.telderen.djbukankalengkalengoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.telderen.djbukankalengkalengoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	/**
	 * Makes trackIndex current, reads the item through the adapter, and, when the item and service
	 * exist, gives the playlist to the service and sends a play intent with the index. Without a
	 * service only the current index changes.
	 */
	private void playTrack(int trackIndex) {
		// Set the active track
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the selected track
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			// Set the audio service's playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(INTENT_EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			// Clearing the title view makes refreshPlaybackUi's first condition true, so the
			// now-playing text replaces the old title.
			trackTitleView = null;
			// The play intent doubles as the bind intent when no connection exists yet.
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				// Bind to the service so that calls to methods can be made
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so only the three types used by setTrackAsRingtone may be passed.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
			default :
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still survives recreation
	 * and the no_track checks.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Asks the manager service to build the playlist from the four resource arrays and save it
	 * afterwards. A template playlist with the saved modes and this class as owner is handed over
	 * first through the static current-playlist slot. The result comes back as PLAYLIST_EXPANDED
	 * or ERROR, and both hide the progress shown here.
	 */
	private void expandPlaylist() {
		// Expand the playlist
		// Create an intent
		Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604850_PlaylistManager.class);
		// Create an expandable playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio604850/playlist_1044459_911592_604850";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio604850_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604850_track_files);
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604850_track_titles);
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604850_track_descriptions);
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604850_track_types);
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", "Audio604850_playlist.json");
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Show the progress indicator
		showRefreshProgress();
	}

	// Refresh the media list from the playlist
	private void refreshList() {
		RecyclerView list = recycler;
		if (list == null) return;
		if (list.getAdapter() == null) {
			list.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio604850));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// If a media list position was saved in the shared preferences,
		// restore the position using that value
		int index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt(SAVED_LIST_POSITION, index);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				(audioService.isPaused() && playlistChanged)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				(audioService.isPaused() && playlistChanged)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * A named preferences file. Any code that opens the same name reads the same shuffle and
	 * repeat values, unlike getPreferences, which savePosition uses only for this activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.telderen.djbukankalengkalengoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value wins, and OFF is the default when none was saved. The playlist or service
	 * fallback is used only if getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Always default to the saved value
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		// Is there no saved mode value?
		if (mode == null) {
			// There is no saved value. Is there a mode value in the current playlist?
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the saved name first with SEQUENTIAL as default, then the
	 * playlist, the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Always default to the saved value
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Is there no saved mode value?
		if (mode == null) {
			// There is no saved value. Is there a mode value in the current playlist?
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index, in this activity's private preferences. refreshList
	 * reads the row back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			// Save the visible index of the list
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_POSITION, index);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(SAVED_TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list that isSameAs this one, whatever its playback state.
	 * Broadcasts and controls use it to ignore sessions for other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Returns true when no telephony manager is available or the phone type is anything but NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
		(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise the request is stored
	 * in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		MenuItem refresh = refreshItem;
		if (refresh != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refresh);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		MenuItem refresh = refreshItem;
		if (refresh != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on each call because onStop drops it. When the service holds
	 * this playlist, the bar is enabled with the track duration as its range, the times and title
	 * are set, polling starts while playing, and user drags seek the service. Otherwise every
	 * playback display is reset to its idle state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text was set, or
					// the text is the no_track placeholder, so an error message already shown
					// stays.
					if (trackTitleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
					int progress = audioService.getCurrentPosition();
					String time = "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(time);
					progress = audioService.getDuration();
					time = "0:00";
					if (progress != -1) {
						time = TimeFormatter.format(progress);
					}
					setTotalTimeText(time);
					// Starts the once-a-second polling that progressRunnable continues on its own.
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
						// Is there an active audio service?
						if (fromUser && audioService != null) {
							// Dragging seeks the service only when it still holds this playlist.
							// The label follows the thumb either way.
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Reset any audio-related display elements
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Show the current time without blinking
				stopBlinking();
				// Rows are redrawn so none of them keeps a playing mark.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				// Is there an adapter?
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes through the manager's static current-playlist slot, because the SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		// Save the playlist
		// Create an intent
		Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.action.SAVE", null, this, Audio604850_PlaylistManager.class);
		intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", "Audio604850_playlist.json");
		Audio604850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The label is forced visible because the blinker can stop in its hidden phase. Nothing
	 * happens until the label has been looked up.
	 */
	private void stopBlinking() {

		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			// Make sure the current time display is showing
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The analytics getters mark where the selection would be reported; this build sends no
	 * analytics.
	 */
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored before playback starts.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu group ids select the action in onContextItemSelected (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 11 download and play, 12 save for later, 13 cancel download,
	 * 14 play, 15 play track, 16 pause, 17 stop, 18 rewind, 19 delete download). The item id
	 * carries the track index.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		// Create a menu for the clicked item
		if (playlist == null || !playlist.isValidIndex(index)) {
			// This is an empty menu
			return;
		}
		AudioItem selectedItem = playlist.getItem(index);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
		if (selectedItem != null) {
			// Cache actions follow the row's cache state
			CacheItem.CacheState cacheState = audioCacheService != null && audioCacheService.hasItem(selectedItem.uri) ?
			audioCacheService.getCacheItem(selectedItem.uri).state : CacheItem.CacheState.NONE;
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			} else if (audioCacheService != null && audioCacheService.isCached(selectedItem.uri)) {
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
			} else if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_save_for_later);
			}
			// Playback actions follow the service's state when the row is its current track
			AudioService.PlaybackState rowState = isPlayingThisPlaylist() && playlist.isCurrentIndex(index) ?
			audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
			if (rowState == AudioService.PlaybackState.Stopped) {
				menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_track);
			} else {
				if (rowState == AudioService.PlaybackState.Paused) {
					menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
				} else {
					menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
				}
				menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
			}
		}
	}

	/**
	 * Title and type reported to the base activity for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604850_activity_title);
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
		// The "material" key is passed to the shared parent checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If
	 * writing is now allowed and a request is pending, setTrackAsSound continues with the
	 * storage-permission step. Otherwise the request is dropped. super is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
			default :
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the playlist to the service and plays its current index. Pause and stop send the
	 * matching actions. Previous and next go through the service only when it holds this playlist;
	 * otherwise they move the local selection and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;

		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Is there an active audio service?
				if (audioService != null) {
					// Set the audio service's playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Add the index number of the current list position
					int activeTrackIndex = 0;
					if (playlist != null) {
						activeTrackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(INTENT_EXTRA_TRACK_INDEX, activeTrackIndex);
					// Player type 0 is sent with every play intent in this activity, including the
					// bind intent and the deferred download play.
					intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Is there an active audio service?
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Is there an active audio service?
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					default :
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index, and -1 goes to the base class. Sound entries check the
	 * write-settings permission first and the storage permission afterwards. Handled groups return
	 * true even when a check fails silently, for example a disabled feature or a missing playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);
		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
			// Set the selected item as the ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(1, trackIndex);
				} else {
					// We need to ask for the WRITE_SETTINGS permission
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			return true;
			case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(2, trackIndex);
				} else {
					// We need to ask for the WRITE_SETTINGS permission
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			return true;
			case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(3, trackIndex);
				} else {
					// We need to ask for the WRITE_SETTINGS permission
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			return true;
			case 4:
			// Share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String listening = describeItem(selectedItem);
						if (listening.length() == 0) {
							listening = getString(R.string.listening_to,
							AppInfo.getName(this, appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
			case 6:
			// Show Track Info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					// Setting pendingItem before showDialog matters: onPrepareDialog reads it to
					// choose a loader, and without it shows the unavailable message.
					pendingItem = selectedItem;
					// Show a progress message
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;
			case 11:
			// Download the item and play it once it is available
			if (playlist != null) {
				AudioItem audioInfo = playlist.getItem(trackIndex);
				if (audioInfo != null && audioInfo.isDownloadable() && !audioInfo.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, because the
					// platform hands back an existing PendingIntent for an equal intent with the
					// same code, and an earlier play request could otherwise be reused.
					int requestCode = IdGenerator.next();
					Playlist autoAddPlaylist = playlist;
					String caption = audioInfo.title;
					// The deferred play intent carries the track index, player type, playlist id,
					// manager action prefix, an optional title, and a nested PendingIntent that
					// reloads the saved playlist file, so the download can start playback later.
					Intent afterIntent = new Intent(
							"com.telderen.djbukankalengkalengoffline.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					afterIntent.putExtra(
							INTENT_EXTRA_TRACK_INDEX,
							trackIndex);
					afterIntent.putExtra(
							INTENT_EXTRA_PLAYER_TYPE,
							0);
					if (autoAddPlaylist != null) {
						afterIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, autoAddPlaylist.id);
					}
					afterIntent.putExtra(
							INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX,
							Audio604850_PlaylistManager.getActionPrefix());
					if (caption != null && !caption.isEmpty()) {
						afterIntent.putExtra(
								INTENT_EXTRA_TITLE,
								caption);
					}
					Intent playlistLoadIntent = Audio604850_PlaylistManager.createLoadIntent(this, "Audio604850_playlist.json");
					afterIntent.putExtra(INTENT_EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent,
							0));
					PendingIntent returnIntent = PendingIntent.getService(this, requestCode, afterIntent, 0);
					if (returnIntent != null) {

						// A bound cache service takes the request directly. Otherwise a DOWNLOAD
						// intent starts the service with the URI, autoplay set to true, and the
						// deferred play intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioInfo.uri, false, true,
									returnIntent);
						} else {
							// Start the service
							Intent downloadIntent = new Intent("com.telderen.djbukankalengkalengoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(INTENT_EXTRA_FROM_URI, audioInfo.uri);
							downloadIntent.putExtra(INTENT_EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra(INTENT_EXTRA_AUTOPLAY_INTENT, returnIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
			case 12:
			// Save the file for later playback
			if (playlist != null) {
				AudioItem audioInfo = playlist.getItem(trackIndex);
				if (audioInfo != null && audioInfo.isDownloadable() && !audioInfo.type.isLiveStream()) {
					// Queues without playback. When the service is unbound, a DOWNLOAD intent with
					// autoplay false is sent instead.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioInfo.uri);
						return true;
					}
					// Start the service
					Intent downloadIntent = new Intent("com.telderen.djbukankalengkalengoffline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra(INTENT_EXTRA_FROM_URI, audioInfo.uri);
					downloadIntent.putExtra(INTENT_EXTRA_AUTOPLAY, false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
			case 13:
			// Cancel the download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioInfo = playlist.getItem(trackIndex);
				if (audioInfo != null) {
					audioCacheService.cancelDownload(audioInfo.uri);
					return true;
				}
			}
			return true;
			case 14:
			// Resume and play-track both restart the chosen row through playTrack.
			case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
			case 16:
			// Is there an active audio service?
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track, which matches the entries populateContextMenu offers.
				boolean audioIndexMatches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (audioIndexMatches) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
			case 17:
			// Is there an active audio service?
			if (audioService != null && playlist != null) {
				boolean audioIndexMatches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (audioIndexMatches) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
			case 18:
			// Set the track position back to 0
			if (audioService != null && playlist != null) {
				boolean audioIndexMatches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				boolean redraw = false;
				// The current track is sought to 0 and its stored progress cleared. Any other row
				// only has its stored progress cleared, which needs the cache service. The list is
				// redrawn only when something changed.
				if (audioIndexMatches) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
					}
					redraw = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
					redraw = true;
				}
				if (redraw) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
			case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem audioInfo = playlist.getItem(trackIndex);
				if (audioInfo != null) {
					// Deletion uses the bound service when possible, and otherwise a DELETE intent
					// that starts it.
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioInfo.uri);
						return true;
					}
					// Start the service
					Intent deleteIntent = new Intent("com.telderen.djbukankalengkalengoffline.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra(INTENT_EXTRA_FROM_URI, audioInfo.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;
			default :
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and list, restores track-info and menu state from savedInstanceState,
	 * reads the autoplay extras, and then gets the playlist: from the manager when the tracks are
	 * expandable, or straight from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio604850_activity_title);
		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id, so R.id.music_controls later
			// finds the controls container for tinting.
			stub.setInflatedId(View.NO_ID);
			// Trigger inflation of the included UI
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// recycler is assumed to exist in audio_main. The calls below do not check for null.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) appNameResId = AppInfo.getNameResId(this);
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// Restoring track info counts as true if the dialog was showing or an info request was
			// still pending.
			restoringTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// lastBadStreamUrl is restored from the saved state.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			// Restore the saved item
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Get the progress indicator state
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			// Was the activity opened from a notification?
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is for fresh launches only. Recreation or opening from a notification must not
		// start playback again.
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, no second load is started. Its broadcast will deliver
		// the playlist, and only the refresh state is restored here.
		if (!Audio604850_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604850_track_types, R.array.Audio604850_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// A max age of 0 is used while track info is shown or being restored; otherwise
				// one day.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ?
				DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Load the media list from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The fixed id lets isSameAs match this list with the one the service already
				// holds.
				builder.id = "Audio604850/playlist_1044459_911592_604850";
				builder = builder.loadFromResources(this, R.array.Audio604850_track_files,
						R.array.Audio604850_track_titles, R.array.Audio604850_track_descriptions,
						R.array.Audio604850_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				// Called directly because a resource-built playlist needs no broadcast. Any
				// autoplay waits for the service connection if it is not bound yet.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604850_track_types, R.array.Audio604850_track_files);
				// Only for a fresh start. A recreated activity already restored this flag from its
				// saved state.
				refreshPending = playlistExpandable;
			}

			if (Audio604850_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set the volume controls to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Which way is the display facing?
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Creates the dialogs once. The info dialog's OK and cancel listeners clear showingTrackInfo
	 * so it is not restored. Cancelling the progress dialog cancels the running loader only if one
	 * is pending.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancel any pending tasks
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			dialog = progress;
			break;
			case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
			default :
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the menu, pins share to the action bar or removes it, keeps refresh only while
	 * refreshPending is true, and replays any progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create an options menu from XML resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The loader is cancelled and the references dropped so no result arrives for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		// Cancel any pending tasks
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle entries leave menuItemSelected false, so the base class also sees them. Repeat
	 * entries apply only when a playlist exists. Share builds text from the service's now-playing
	 * text and remote URI, falls back to the current list item, and finally uses the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuItemSelected = false;

		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			// Save the current list position
			savePosition();
			// Expand the playlist
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			menuItemSelected = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			menuItemSelected = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			// Change the list order mode
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			menuItemSelected = false;
		} else if (itemId == R.id.shuffle_mode_off) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			menuItemSelected = false;
		} else if (itemId == R.id.repeat_mode_off) {
			// Change the repeat mode
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				menuItemSelected = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				menuItemSelected = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				menuItemSelected = true;
			}
		} else if (itemId == R.id.stop) {
			// Is there an active audio service?
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			menuItemSelected = true;
		} else if (itemId == R.id.share) {
			String listening = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String description = audioService.getNowPlayingText();
				if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
					listening = getString(R.string.listening_to, description);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (listening.length() > 0) listening += " ";
					listening += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					listening = describeItem(playlist.getCurrentItem());
				}
			}
			if (listening.length() == 0) {
				listening = getString(R.string.listening_to,
				AppInfo.getName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listening);
			startActivity(intent);
			menuItemSelected = true;
		}

		if (!menuItemSelected) {
			if (super.onOptionsItemSelected(item)) {
				menuItemSelected = true;
			} else {
				menuItemSelected = false;
			}
		}
		return menuItemSelected;
	}

	/**
	 * The row is saved on every pause so refreshList can scroll back after recreation or reload.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	/**
	 * Clears the pending task and item, so a cancel of the progress dialog no longer applies.
	 */
	void clearTrackState() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Puts the info fields into the track info dialog's views.
	 */
	void updateTrackViews() {
		if (trackInfoView != null) {
			TrackInfo.fillDialog(trackInfoView, infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription);
		}
	}

	/**
	 * Each empty section of the track info dialog is hidden together with its heading and divider
	 * line; the description is scrolled to trackInfoScrollY.
	 */
	void refreshTrackViews() {
		if (trackInfoView == null) return;
		TrackInfo.showSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
		TrackInfo.showSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
		TrackInfo.showSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
		TrackInfo.showSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
		if (TrackInfo.showSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription)) {
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Posted so the scroll happens after layout, when the content height is known.
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Runs on every showDialog, including recreation after a restore. For the progress dialog it
	 * picks a loader from pendingItem: none gives an unavailable alert, a live stream gets an
	 * online lookup unless it is the known bad URI, an asset is opened from the APK, and anything
	 * else is read for metadata by URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the reused dialog view from the info fields.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				updateTrackViews();
				refreshTrackViews();
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			final AudioItem item = pendingItem;
			// Is there an item for loading information?
			if (item == null) {
				// Dismiss the dialog
				if (handler != null) {
					// Posted so the progress dialog is removed after preparation has finished,
					// instead of while the framework is still showing it.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio604850.this);
							builder.setMessage(Audio604850.this.getString(R.string.track_info_unavailable))
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public final void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									showingTrackInfo = false;
								}
							}).create().show();
						}
					});
				}
			} else if (item.type.isLiveStream()) {
				// Is this a different stream from the one last displayed?
				if (isNotKnownBad(item.uri)) {
					pendingItem = item;
					OnlineInfoTask task = new OnlineInfoTask(new Audio604850StreamCallback(this, item));
					pendingTask = task;
					task.execute(new String[] { item.uri });
				} else {
					if (handler != null) handler.post(new Audio604850FallbackTask(this, item));
				}
			} else {
				pendingItem = item;
				if (item.isAsset()) {
					AssetInfoLoader task = new AssetInfoLoader(new Audio604850InfoCallback(this, item));
					pendingTask = task;
					// Set the AssetFileDescriptor
					try {
						String assetFile = item.uri;

						// A non-empty audio folder is prefixed to the asset path. A playlist still
						// loading after a restore gives none, and the open then fails.
						String audioFolder = playlist != null ? playlist.audioFolder : null;
						// Example: audio folder "music" and URI "a.mp3" open the asset
						// "music/a.mp3". An empty or missing folder uses the URI as it is.
						if (audioFolder != null && !"".equals(audioFolder)) {
							// Add the folder to the file name
							assetFile = audioFolder + "/" + assetFile;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetFile);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						// On failure, pending state is cleared and an error task is posted to the
						// UI thread.
						e.printStackTrace();
						clearTrackState();
						if (handler != null) {
							handler.post(new Audio604850ErrorTask(this));
						}
					}
				} else {
					// Open the media file to read its metadata
					MetadataTask task = new MetadataTask(new Audio604850InfoCallback(this, item));
					pendingTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Checks the radio item that matches the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show the active options
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu shuffleSubMenu = subMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int shuffleMenuItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMenuItemId = R.id.shuffle_mode_off;
				}
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleMenuItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu repeatSubMenu = subMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
					repeatMenuItemId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
					repeatMenuItemId = R.id.repeat_mode_all;
					break;
					default :
					break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatMenuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes by setTrackAsSound. A grant finishes
	 * setting the sound; a denial does nothing. Other codes go to the base class. The pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case 2:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case 3:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For manager-backed playlists, a stored status of EXPANDED re-runs the expansion and SAVED
	 * reloads the file with a one-day max age. Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio604850_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved list
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back. The scroll offset is captured only
	 * while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			// Save this item
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
		// Set the track info showing flag
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save the track info strings
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		// Save refresh indicator state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START action and the cache service, registers the three local
	 * receivers, and syncs the controls. Each step checks whether it is already done, so repeated
	 * starts do nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested stops a second bind while the first is still connecting. onStop
		// unbinds and resets it, whether or not the bind completed.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Create a binding intent
			Intent bindIntent = new Intent("com.telderen.djbukankalengkalengoffline.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);

			// Bind to the service so that calls to methods can be made
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Register to receive messages from the service
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.telderen.djbukankalengkalengoffline.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter(
					"com.telderen.djbukankalengkalengoffline.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.telderen.djbukankalengkalengoffline.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistActionFilter = new IntentFilter("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistActionFilter.addAction("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistActionFilter.addAction("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistActionFilter.addAction("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistActionFilter.addAction("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.ERROR");
			playlistActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistActionFilter);
			}
		}
		// This runs before the service connects, so it usually resets the controls first.
		// onServiceConnected then fills them in.
		refreshPlaybackUi();
	}

	/**
	 * Saves a manager-backed playlist unless a save is already running, cancels the cache sync,
	 * releases both services and all receivers, drops the cached views so they are looked up
	 * again, and hides refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist unless it is already being saved
		if (playlistExpandable && !Audio604850_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect the services
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Disconnect the receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A background colour of -1 leaves the controls bar as it is. The foreground colour is always
	 * passed to applyThemeColors, where -1 means the theme colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {

		// A swatch colour of -1 leaves the controls background as it is. The foreground colour is
		// always applied to the controls.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			// Set the controls bar color
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Turns the audio service's local broadcasts into control updates, but only while the service
	 * holds this playlist. State changes set the buttons, blinking and title and redraw the rows.
	 * Position changes move the seek bar. Text changes set the title, and errors show their
	 * message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the message from the service
			String action = intent.getAction();
			// Only handle updates for the playlist shown here
			boolean updateForThisService = isPlayingThisPlaylist();
			if (!updateForThisService) return;
			if ("com.telderen.djbukankalengkalengoffline.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);
				switch (state) {
					case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
					case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					case Stopped:
					// Update the button states
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, a real title is blanked, while the no_track placeholder is left in
					// place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
					case Paused:

					// Update the button states
					updatePlayPauseButtons(false);
					startBlinking();
					break;
					default :
					break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.telderen.djbukankalengkalengoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.telderen.djbukankalengkalengoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.telderen.djbukankalengkalengoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the current track title
				String text = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.NOW_PLAYING_TEXT");
				// Empty text turns into the no_track placeholder. While stopped, any other text is
				// replaced by an empty string unless the title already shows the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.telderen.djbukankalengkalengoffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.telderen.djbukankalengkalengoffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the message from the service
			String action = intent.getAction();
			if ("com.telderen.djbukankalengkalengoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.telderen.djbukankalengkalengoffline.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies playlists delivered by the manager service. Loaded and expanded lists get the saved
	 * repeat and shuffle modes, are merged into the service, shown, and given to the service when
	 * its list matched the old one. PLAYLIST_NOT_LOADED starts an expansion, and of the errors
	 * only ERROR_EXPANDING has an effect, which is to hide the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the message from the service
			String action = intent.getAction();
			if ("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the previous playlist, before the field is replaced. A null
				// service counts as changed, so the service is not touched below. A service with
				// no list counts as unchanged.
				boolean playlistChanged = audioService == null ||
				(audioService.getPlaylist() != null &&
				!audioService.getPlaylist().isSameAs(playlist));
				// Make sure the playlist has saved values for repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Show the newly loaded playlist
				Playlist newList = Audio604850_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// Assign the repeat and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Loaded lists are saved again here. Expanded ones are not, because
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					// Set the audio service's playlist
					if (!playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					// Blinking is started here because a paused session may already exist before
					// any state broadcast arrives.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_LOADING:
						break;
						case ERROR_EXPANDING:
						// Stop showing the refresh progress
						hideRefreshProgress();
						break;
						case ERROR_SAVING:
						break;
						default :
						break;
					}
				}
			} else if ("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistChanged = audioService == null ||
				(audioService.getPlaylist() != null &&
				!audioService.getPlaylist().isSameAs(playlist));
				// Make sure the playlist has saved values for repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio604850_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// Show the newly expanded playlist
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (!playlistChanged) {
						// Set the audio service's playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop showing the refresh progress
				hideRefreshProgress();
			} else if ("com.telderen.djbukankalengkalengoffline.Audio604850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			}
		}
	}

	/**
	 * Runs off the UI thread and reads the activity's playlist and services to bring every track's
	 * cache state in line with the files on disk and with the service's current item. It returns
	 * whether anything changed, so onPostExecute can redraw the list once.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio604850 activity;

		@Override
		final protected Object doInBackground(Object[] object) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			if (playlist != null &&
			activity.audioCacheService != null) {
				// If downloads are not kept, every file counts as missing, so saved items are
				// marked not downloaded and unsaved DOWNLOADED items drop to NONE.
				boolean keepDownload = CachePrefs.keepDownloads();
				boolean unqueue = CachePrefs.unqueueOnStart();
				if (activity.audioService != null) {
					boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, the comparison is against
					// AudioItem.empty(), and no item is marked as playing below.
					AudioItem audioItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// Look for cached file items
					for (int i = 0; i < size; i++) {
						// Cancellation from onStop is checked for each track, so the loop ends
						// early and returns whatever changed so far.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isPlaying = item.isSameItem(audioItem);
						// Ensure cache file item states match the actual files,
						// and a file which is playing is in the playing state
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.saved) {
								boolean fileExists = keepDownload && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownload && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState itemState = cacheItem.state;

							// When the unqueue-on-start preference is on, items still QUEUED are
							// passed to queueDownload again, but only if they are downloadable and
							// not live streams.
							if (unqueue &&
							itemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() &&
								!item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (itemState == CacheItem.CacheState.PLAYING ||
							itemState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark left on a track that is not the
								// service's current one is reset to STOPPED.
								if (!playlistIsActive || !isPlaying) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						if (playlistIsActive) {
							// The current track becomes PLAYING, STREAMING when the service is
							// streaming, or PAUSED. In any other service state it is left
							// unchanged by continue.
							if (isPlaying) {
								CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// No audio service running
					int size = activity.playlist.size();
					// Look for cached file items
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						// Ensure cache file item states match the actual files
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.saved) {
								boolean fileExists = keepDownload && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownload && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed, because the task's result is an Object that onPostExecute unboxes.
			return new Boolean(changed);
		}

		@Override
		final protected void onCancelled() {}

		@Override
		final protected void onPostExecute(Object object) {
			final boolean changed = (Boolean) object;
			// A cancelled task, or one that changed nothing, does not redraw. The recycler is
			// checked because the activity may have no list view.
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
