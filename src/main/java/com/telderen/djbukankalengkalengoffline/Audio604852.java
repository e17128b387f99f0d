package com.telderen.djbukankalengkalengoffline;

import android.Manifest;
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
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The class is its own click listener for the control buttons and the adapter's row-click and
 * context-menu callback, so taps on buttons and on rows both land in handlers of this class.
 */
public class Audio604852 extends AndromoActivity implements View.OnClickListener,
          AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

   private static boolean enabled = true;
   /**
    * Static, so one checker serves every instance; isParentReachable asks it with the "material"
    * key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Multi-line stream statistics text for the track info dialog, built in showTrackInfo; it is
    * set to an empty string when no statistics are available.
    */
   String trackInfoShoutcast;

   /**
    * The track info lookup currently running, started in onPrepareDialog; it is cancelled when the
    * progress dialog is cancelled or the activity is destroyed, and dropped by clearTrackState
    * once a result is shown.
    */
   InfoTask pendingTask;

   /**
    * True when the resource arrays need the playlist manager to expand them; it picks the load
    * path in onCreate, decides whether onStop saves the playlist and whether onRestart reloads it,
    * and is carried through recreation.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate only on a fresh start that did not come from a notification; whichever of
    * refreshList or onServiceConnected first sees both a playlist and a bound service consumes and
    * clears it.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   /**
    * -1 means not yet resolved; onCreate resolves it once, and share messages use it for the
    * fallback text naming the app.
    */
   int appNameResId = -1;

   /**
    * The same file name goes with the load, save and expand requests to the playlist manager, so
    * all three act on one stored copy.
    */
   private final static String PLAYLIST_JSON_FILENAME = "Audio604852_playlist.json";

   private static final String ANALYTICS_EVENT_CATEGORY = "Audio";
   /**
    * Builds the event name from the category, for example "Audio" becomes "audio_event".
    */
   private static String analyticsEventName() { return ANALYTICS_EVENT_CATEGORY.toLowerCase() + "_event"; }
   /**
    * Name of the shared preferences file that holds the shuffle and repeat modes, separate from
    * the activity's own preferences that hold the scroll index.
    */
   private static final String APP_PREFS_NAME = "com.telderen.djbukankalengkalengoffline.AudioActivity";
   private static final String PLAYLIST_MODE_PREF                = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_PREF                  = "REPEAT_MODE";

   /**
    * Builds the share text for one item: the title followed by whichever of artist, album and year
    * exist, in that order, inside parentheses, and the URI appended for remote items. For example
    * title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". An item
    * without a title falls back to its URI alone, and a null item yields empty text; in every case
    * the text is passed through the listening_to format string.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if ((item != null) && item.title != null && item.title.length() > 0) {
         String artist = item.artist;
         String album = item.album;
         String yearText = item.year;
         boolean haveArtist = (artist != null && artist.length() > 0);
         boolean haveAlbum = (album != null && album.length() > 0);
         boolean haveYearText = (yearText != null && yearText.length() > 0);
         text += item.title;
         // The parentheses are added only when at least one of the three details is present, so a
         // bare title stays as it is.
         if (haveArtist || haveAlbum || haveYearText) {
            text += " (";
            if (haveArtist) {
               text += artist;
               if (haveAlbum) {
                  text += ", " + album;
                  if (haveYearText)
                     text += ", " + yearText;
               }
               else if (haveYearText)
                  text += ", " + yearText;
            }
            else if (haveAlbum) {
               // With no artist, the album leads; album "Hits" plus year "2001" gives "(Hits,
               // 2001)".
               text += album;
               if (haveYearText)
                  text += ", " + yearText;
            }
            else if (haveYearText)
               text += yearText;
            text += ")";
         }
         // Remote items also carry their URI so the recipient can open the stream; a space
         // separates it from any title text.
         if (item.isRemote())
            text += (text.length() > 0 ? " " : "") + item.uri;
      }
      else if ((item != null) && item.uri != null && item.uri.length() > 0) {
         text = item.uri;
      }
      // Even empty text is wrapped by the format string, so the returned string carries the
      // format's own wording regardless.
      return getString(R.string.listening_to, text);
   }

   /**
    * Keys into the instance-state Bundle written by onSaveInstanceState and read back in onCreate;
    * despite the suffix, these seven never go to SharedPreferences.
    */
   private static final String TRACK_INFO_TITLE_PREF             = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_PREF             = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_PREF            = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR_PREF              = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST_PREF         = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION_PREF       = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_POSITION_PREF   = "TrackInfoScrollY";

   /**
    * Bundle key for the parcelled pendingItem; its presence on restore marks a track info lookup
    * that was still running.
    */
   private static final String GETTING_TRACK_INFO_PREF           = "GettingTrackInfo";

   /**
    * Bundle key recording whether the track info dialog was open.
    */
   private static final String SHOWING_TRACK_INFO_PREF           = "ShowingTrackInfo";
   /**
    * Bundle key that carries lastBadStreamUrl across recreation.
    */
   private final static String LAST_BAD_HTML_PREF                = "LastBad7Html";
   /**
    * Bundle key for refreshSpinnerPending, so a spinner asked for before the options menu existed
    * is still shown after recreation.
    */
   private final static String START_PROGRESS_WHEN_ACTION_READY  = "StartProgressWhenActionReady";

   /**
    * Bundle key for playlistExpandable.
    */
   private final static String PLAYLIST_IS_EXPANDABLE            = "PlaylistIsExpandable";
   /**
    * Bundle key for needRefreshAction, which decides whether the refresh menu item is kept.
    */
   private final static String NEED_REFRESH_ACTION_PREF          = "NeedRefreshAction";

   /**
    * Bundle key for statusText, the text last put in the track title view.
    */
   private static final String STATUS_TEXT                       = "StatusText";

   /**
    * Dialog ids handled by onCreateDialog and onPrepareDialog; the first is the track info result,
    * the second the indeterminate progress dialog shown while the lookup runs.
    */
   static final int TRACK_INFO_DIALOG_ID                         = 2;
   static final int GETTING_TRACK_INFO_DIALOG_ID                 = 3;

   // Context menu groups
   private static final int MENU_GROUP_RINGTONE                  = 1;
   /**
    * Each context menu entry is added with one of these group ids and with the row position as its
    * item id, so onContextItemSelected switches on the group and reads the row from the id.
    */
   private static final int MENU_GROUP_NOTIFICATION              = 2;
   private static final int MENU_GROUP_ALARM                     = 3;
   private static final int MENU_GROUP_SHARE                     = 4;
   private static final int MENU_GROUP_TRACK_INFO                = 6;
   private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY   = 11;
   private static final int MENU_GROUP_CACHE_QUEUE               = 12;
   private static final int MENU_GROUP_CACHE_REMOVE_FROM_QUEUE   = 13;
   private static final int MENU_GROUP_PLAY                      = 14;
   private static final int MENU_GROUP_PLAY_TRACK                = 15;
   private static final int MENU_GROUP_PAUSE                     = 16;
   private static final int MENU_GROUP_STOP                      = 17;
   private static final int MENU_GROUP_REWIND                    = 18;
   private static final int MENU_GROUP_CACHE_DELETE              = 19;

   /**
    * Stored through getPreferences, the activity's private file, not the shared app preferences
    * used for shuffle and repeat.
    */
   private static final String LIST_INDEX_PREF                   = "listIndex";

   /**
    * Request code for the system write-settings screen, answered in onActivityResult; the three
    * codes below double as runtime permission request codes and as the record of which sound type
    * to set once permissions are in place.
    */
   private static final int REQUEST_WRITE_SETTINGS_PERMISSION    = 50;
   private static final int REQUEST_WRITE_RINGTONE_PERMISSION   = 1;
   private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
   private static final int REQUEST_WRITE_ALARM_PERMISSION = 3;

   /**
    * Scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it from the
    * live view and refreshTrackViews restores it.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; a non-null value is what makes onPrepareDialog start a
    * lookup for the progress dialog.
    */
   AudioItem pendingItem;
   /**
    * True while the track info dialog is up; the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * When false, onCreateOptionsMenu removes the refresh item, so no spinner can be shown.
    */
   private boolean needRefreshAction;
   /**
    * Set when showRefreshSpinner runs before the options menu exists; onCreateOptionsMenu then
    * shows the spinner.
    */
   private boolean refreshSpinnerPending;
   private View trackInfoView;
   private Playlist playlist;
   private String statusText;
   /**
    * URL whose info fetch is recorded as unusable; isNotKnownBad compares against it so that URL
    * is not fetched again. Volatile makes a write from one thread visible to reads on another.
    */
   volatile String lastBadStreamUrl;
   private MenuItem refreshMenuItem;
   /**
    * -1 means no permission chain is in progress; otherwise it holds one of the three sound
    * request codes while the dialogs and system screens run.
    */
   private int pendingPermissionRequest = -1;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   private int toolbarColor;
   private int primaryColor = -536870913;
   private int tintColor = -536870913;
   private SeekBar seekBar;
   private TextView totalTimeView;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private AudioService audioService;
   /**
    * bindRequested covers the gap between bindService and onServiceConnected, while serviceBound
    * is set only once the connection arrives.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean textBlinkVisible = false;
   private AudioCacheService audioCacheService;
   /**
    * Set when the cache service connects and cleared on disconnect or in onStop.
    */
   private boolean cacheBound;
   /**
    * Row index whose track will become a sound once permissions are granted; -1 when no chain is
    * running.
    */
   private int pendingTrackIndex = -1;
   /**
    * The reconciliation task started when the cache service connects; onStop cancels it.
    */
   private CacheSyncTask cacheTask;
   /**
    * Refreshed from podcast preferences in onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private int displayRotation = -1;
   private LocalBroadcastManager broadcastManager;
   /**
    * Created with the activity, so posted runnables run on the thread that built it, the UI
    * thread.
    */
   private final Handler handler = new Handler();
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it takes
    * priority over autoPlayPending and is reset once used.
    */
   private int autoPlayTrack = -1;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Dropped when the cache service disconnects.
    */
   private AudioCacheApi pendingLoader;
   /**
    * One Toast is kept and its text replaced, so a fast series of messages updates the same toast
    * rather than queuing new ones.
    */
   private Toast toast = null;


   /**
    * Second step of the sound-setting chain, after write-settings access. The request code and row
    * are kept in fields because the answer arrives later through a dialog or
    * onRequestPermissionsResult. When storage permission is already granted, the sound is set at
    * once and the pending fields are reset.
    */
   private void requestStoragePermission(int requestCode, int trackIndex) {
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;
      // Without the permission there are two routes: an explanation dialog whose OK button
      // requests it, or a direct request.
      if (ContextCompat.checkSelfPermission(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user asynchronously

            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  // The dialog's one listener serves both buttons, so which tells them apart; OK
                  // requests with the stored code, which equals requestCode here.
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio604852.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingPermissionRequest);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else {
            // No explanation needed; request the permission
            ActivityCompat
                  .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            // Result of the request is handled in onRequestPermissionsResult()
         }
      }
      else {
         // Permission has already been granted
         switch (requestCode) {
         // Each code maps to its RingtoneManager type, so the same helper serves ringtone,
         // notification and alarm.
         case REQUEST_WRITE_RINGTONE_PERMISSION: {
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case REQUEST_WRITE_NOTIFICATION_PERMISSION: {
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case REQUEST_WRITE_ALARM_PERMISSION: {
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         default:
            break; // Ignore invalid permission
         }
         // The chain ends here because nothing asynchronous is pending on this route.
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the stored playlist; the answer arrives as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAgeMillisecs
    * is the oldest stored copy to accept: onCreate passes one day normally and 0 while track info
    * is pending, and onRestart passes one day.
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.action.LOAD", null, this,
                                        Audio604852_PlaylistManager.class);
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

      startService(intent);
   }

   /**
    * Turns a finished lookup into the track info dialog. The pending request is cleared at once,
    * then the rest is posted to the handler, which removes the progress dialog, fills the track
    * info fields and shows the result dialog.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info) {
      clearTrackState();
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               // StreamInfo.empty() is compared by identity, so only that exact object means "no
               // stream data", as OnlineInfoTask passes for a stream without statistics.
               if (info != null && info !=  StreamInfo.empty()) {
                  String lineEnd = System.getProperty("line.separator");
                  // With stream data the dialog title adds the stream's current song after a blank
                  // line, for example item "Radio" and song "Tune" give "Radio", a blank line,
                  // then "Tune"; an empty song title leaves just the item title.
                  trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
                  // The statistics block is five lines: online or offline by whether status is
                  // non-zero, current and unique listeners, peak, maximum, and bitrate.
                  trackInfoShoutcast = getString(
                        info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                        lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
                        getString(R.string.metadata_bitrate, info.bitrate);

                  // Artist, album and year are blanked in both branches, so refreshTrackViews
                  // hides those sections for this path.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
               }
               // The description comes from the playlist item rather than the lookup, and the
               // scroll resets to the top for a fresh dialog.
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);
            }
         });
      }
   }

   /**
    * Only the shuffle icon's tint differs between modes: SHUFFLE tints the current image with
    * primaryColor, any other mode resets the image and uses the inactive tintColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch (mode) {
         case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;

         case SHUFFLE:
            shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

         default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Applies a shuffle mode to both the local and the service playlists, updates the indicator,
    * stores the mode in shared preferences and optionally shows a toast. Menu choices pass null
    * text, so they change the mode silently; the indicator button passes text.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service playlist is reshuffled only when it does not already share the local order,
         // or when there is no local list, so an identical service list keeps the order just made
         // locally.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            servicePlaylist.shuffle();
      }

      updateShuffleIndicator(mode);

      // Save locally so it's sticky between playlists
      SharedPreferences prefs = getAppPrefs();
      // commit writes synchronously, so a getShuffleMode call right after sees the new value.
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_PREF, mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * ALL_TRACKS and ONE_TRACK get their own images and the primary color; OFF and any other value
    * use the plain repeat image with the inactive tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (repeatMode) {
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

         case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

         case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;

         default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Same pattern as setPlaylistMode: the service is told first, then the local list, the
    * indicator and the stored preference.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      // Save locally so it's sticky between playlists
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_PREF, repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * Ok and cancel buttons share one listener, which tells them apart by the which argument;
    * dismissing outside the buttons goes to cancelListener.
    */
   private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      Dialog dialog = builder.setMessage(confirmText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
      dialog.show();
   }

   /**
    * Pause is visible only while playing and the service is playing this activity's playlist;
    * otherwise play is shown. Both views are found once and cached in fields.
    */
   private void updatePlayButtons(boolean playing) {

      final boolean showPause = playing && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True only when uri is non-null and differs from lastBadStreamUrl; while no bad URL is
    * recorded, every non-null URI passes.
    */
   private boolean isNotKnownBad(String uri) {
      boolean notKnownBad = false;
      // A null URL is never looked up.
      if (uri != null && !uri.equals(lastBadStreamUrl)) {
         notKnownBad = true;
      }
      return notKnownBad;
   }

   /**
    * True only when the cache service is bound, the name is non-empty and the file at the
    * service's path for that name exists on disk.
    */
   private boolean isInCache(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * First step of the sound-setting chain on API 23 and later, used when canWriteSettings is
    * false. After the user confirms, the system screen opens for this package, and
    * onActivityResult continues with requestStoragePermission using the stored request code and
    * row.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      // The request code is stored here too, so onActivityResult can resume with the
      // storage permission step.
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The settings screen expects a package URI naming this app, in the form "package:"
               // followed by the package name.
               intent.setData(Uri.parse("package:com.telderen.djbukankalengkalengoffline"));
               startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
               break;
            }

            case DialogInterface.BUTTON_NEGATIVE:
            default:
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Hands a freshly loaded playlist to the audio service while keeping the service's current
    * track and playback state. A service list that matches neither the current list nor the loaded
    * one belongs to another playlist, so it is left alone and nothing is handed over. With no
    * service list at all, the loaded list goes straight to the service.
    */
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepareMerge();
            // Callers in PlaylistManagerReceiver assign the loaded list to the field before
            // calling, so this compares the service list with the loaded list itself; only when
            // they differ does the current track need carrying over.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(loadedPlaylist))
                  return;
               // Carry the service's current track over into the loaded playlist
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only when it points at the item the service is
               // actually playing. Otherwise the item is searched for in the loaded list, first by
               // item and then by URI, for example a track that moved from row 3 to row 5 after an
               // expansion.
               if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = loadedPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = loadedPlaylist.indexOfUri(currentItem.uri);
                  }
                  else {
                     index = -1;
                  }
               }
               // When the track cannot be found, index stays -1 and the loaded list keeps its own
               // current index.
               if (loadedPlaylist.isValidIndex(index))
                  loadedPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied so rows of the loaded list show the same
            // playing or paused state.
            loadedPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(loadedPlaylist);
         // Every handover of a playlist to the service resets startPosition to 0, so the next play
         // starts from the beginning rather than a stale offset.
         audioService.startPosition = 0;
      }
   }

   /**
    * Empty or null messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Derives the control strip colors. A white accent means no usable swatch, so the primary color
    * is taken from the toolbar theme's text color; otherwise the accent is used directly.
    * tintColor, the theme's inactive shade of that primary, colors the shuffle and repeat
    * indicators. onCreate calls it with white and onToolbarSwatchReady calls it again with the
    * swatch's foreground.
    */
   private void applyThemeColors(int accentColor) {
      if (accentColor == Color.WHITE) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, toolbarTheme));
         }
      } else {
         this.primaryColor = accentColor;
      }
      // Without a toolbar theme attribute the indicators fall back to the primary color itself.
      this.tintColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColors(this, toolbarTheme), this.primaryColor);
      }
      ImageView playButton = (ImageView)findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(primaryColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(primaryColor);
      }
      ImageView prevButton = (ImageView)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton = (ImageView)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(primaryColor);
      }
   }

   /**
    * Tells the base activity not to apply its own window color handling here.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Last step of the sound-setting chain, run once permissions are in place. Checks go in order:
    * external storage mounted, a playlist present, a valid row, not a live stream, and a phone
    * radio when a ringtone is asked for. Each failure shows its own long toast. On success
    * SetRingtoneService gets the item, the playlist's audio folder and the type, and reports back
    * through the SetRingtoneReceiver actions.
    */
   private void setRingtoneFromItem(int itemIndex, final int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.telderen.djbukankalengkalengoffline.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.telderen.djbukankalengkalengoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                  intent.putExtra("com.telderen.djbukankalengkalengoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
             Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The view is looked up lazily because onStop does not clear it but the layout may not yet
    * exist at first call.
    */
   private void setTotalTimeText(String time) {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * Starts playback of one row. The local list's current index moves first, then the list goes to
    * the service with start position 0 and auto-resume off, and a play intent carries the row
    * index. Clearing trackTitleView makes the next updateControls refresh the title from the
    * service.
    */
   private void playTrack(int itemIndex) {
      if (playlist != null)
         playlist.setCurrentIndex(itemIndex);
      // recyclerView is set in onCreate and assumed non-null; the row's item comes from the
      // adapter, which holds the same playlist.
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TRACK_INDEX", itemIndex);
         startService(intent);
         trackTitleView = null;
         // If the service is not bound yet, binding is requested and onServiceConnected updates
         // the controls; otherwise they are updated at once.
         if (!serviceBound) {
            bindRequested = true;
            // Bind this Activity to the service so we can make service calls immediately after playing.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateControls();
         }
      }
   }

   private void setCurrentTimeText(String time) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   /**
    * Receives the audio service after binding and reconciles its playlist with this activity's
    * before finishing any pending auto-play.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         // The binder holds a reference to the service; the checks that follow allow for a null
         // result.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         updateControls();
         // Reopening while paused resumes the blinking of the current time.
         if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
               blinkTimer.start();
         }
         // Check if we should carry the current playlist into the audio service
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A non-empty service list for the same playlist replaces the local object, so the
            // adapter and the service share one list and its current index; a non-empty list for a
            // different playlist is left playing and the local list stays separate.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else {
               // An empty or missing service list is replaced with this activity's list.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            // An explicit track request wins over plain auto-play of track 0. Both flags are
            // cleared so a later rebind does not start playback again. As in refreshList, neither
            // plays over this list's own playback or over another list that is playing.
            boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
               if (mayAutoPlay)
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               if (mayAutoPlay)
                  playTrack(0);
               autoPlayPending = false;
            }
         }
         // Indicators are repainted from the stored preferences now that the service is available.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag changes; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Background pass that brings cache entries of the playlist's tracks in line with the disk and
    * with the service's playback. It returns true when any entry changed, and onPostExecute then
    * redraws the list. A new task starts each time the cache service connects.
    */
   final class CacheSyncTask extends AsyncTask {

      Audio604852 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean changes = false;
         if (playlist != null && activity.audioCacheService != null) {
            boolean keepDownloads = CachePrefs.keepDownloads();
            boolean unqueueOnStart = CachePrefs.unqueueOnStart();
            // Without a bound audio service only the downloaded and saved flags are checked; with
            // one, playing states are also corrected.
            if (activity.audioService == null) {
               int numTracks = activity.playlist.size();
               for (int itemIndex = 0; itemIndex < numTracks && !isCancelled(); itemIndex++) {
                  AudioItem audioItem = activity.playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // An entry marked as saved keeps that flag only while downloads are kept
                        // and its file still exists on disk.
                        if (cacheItem.saved) { // saved in the cache
                           // A saved entry loses its saved flag when downloads are not being kept
                           // or its file is gone.
                           if (!(keepDownloads && activity.isInCache(cacheItem.fileName))) {
                              activity.audioCacheService.setItemDownloaded(url, false);
                              changes = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A downloaded but unsaved entry is promoted to saved when it may be
                           // kept and its file exists, and otherwise reset to NONE; both outcomes
                           // count as a change.
                           if (keepDownloads && activity.isInCache(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(url, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changes = true;
                        }
                     }
                  }
               }
            }
            else {
               // Get the current AudioItem from the AudioService and verify it too
               boolean alreadyPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist, rows are compared against
               // AudioItem.empty() instead of a real item.
               AudioItem currentItem = (alreadyPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int numTracks = activity.playlist.size();
               for (int itemIndex = 0; itemIndex < numTracks && !isCancelled(); itemIndex++) {
                  AudioItem audioItem = activity.playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     boolean isCurrentItem = audioItem.isSameItem(currentItem);
                     if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.saved) { // saved in the cache
                           if (!(keepDownloads && activity.isInCache(cacheItem.fileName))) {
                              activity.audioCacheService.setItemDownloaded(url, false);
                              changes = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (keepDownloads && activity.isInCache(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(url, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changes = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With that preference on, an entry still QUEUED is passed to
                        // queueDownload again, provided the item is downloadable and not a live
                        // stream.
                        if (unqueueOnStart && cacheState == CacheItem.CacheState.QUEUED) {
                           // Queued
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                              activity.audioCacheService.queueDownload(audioItem.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING) &&
                              (!alreadyPlayingThisPlaylist || !isCurrentItem)) { // wrong playlist or not our current item
                           // A PLAYING or STREAMING entry that is not the current item of the
                           // playlist the service plays is marked STOPPED, clearing states left
                           // from an earlier session.
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changes = true;
                        }
                     }
                     // This runs whether or not the cache already had an entry for the URL; the
                     // service's current item is marked STREAMING or PLAYING while playing, PAUSED
                     // while paused, and left alone when stopped.
                     if (alreadyPlayingThisPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           changes = true;
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           changes = true;
                        }
                     }
                  }
               }
            }
         }
         // The flag is boxed because AsyncTask here is raw and returns Object.
         return new Boolean(changes);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // A cancelled task skips the redraw, since onStop cancels it while the views are going
         // away.
         Boolean anyChanges = (Boolean) result;
         if (!isCancelled()) {
            if (anyChanges && activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Receives the cache service, loads and merges the shared "audio_cache.dat" before switching to
    * this activity's own cache file, then starts a new reconciliation task; the sync therefore
    * sees the switched cache.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         audioCacheService.loadAndMerge("audio_cache.dat");
         audioCacheService.switchCache("Audio604852_cache.dat");
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Audio604852.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // The loader reference is dropped with the connection.
         pendingLoader = null;
      }
   };

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * The spinner is the refresh item's expanded action view. If the options menu has not been
    * created yet, the request is remembered in refreshSpinnerPending and honoured by
    * onCreateOptionsMenu.
    */
   private void showRefreshSpinner() {
      refreshSpinnerPending = false;
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinnerPending = false;
      }
      else
         refreshSpinnerPending = true;
   }

   /**
    * Also clears any spinner request still waiting for the menu.
    */
   private void hideRefreshSpinner() {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshSpinnerPending = false;
   }

   /**
    * Maps the three RingtoneManager types to their display labels for toast messages; any other
    * value throws IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      String label = null;
      switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         label = getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         label = getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         label = getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException(("Invalid type: " + ringtoneType));
      }
      return label;
   }

   /**
    * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
    * and is synchronised with the service, a missing stored playlist triggers an expansion, and an
    * expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Check whether the loaded playlist should override what's playing in the AudioService
            boolean playlistIsPlaying = (audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            // playlistIsPlaying was measured against the old list before the field is replaced; a
            // service with no list counts as playing ours. The stored shuffle and repeat modes
            // then override whatever the loaded list carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio604852_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Order matters: the service is synchronised before the adapter gets the new list
               // and before the list is saved back.
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               // When the old list was the one playing, the service is pointed at the new object
               // so both share it.
               if (playlistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateControls();

               if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
         }

         else if ("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored copy exists, so the list is rebuilt from resources through the manager;
            // the result comes back as PLAYLIST_EXPANDED.
            expandPlaylist();
         }

         else if ("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Check whether the loaded playlist should override what's playing in the AudioService
            boolean playlistIsPlaying = (audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio604852_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (playlistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The spinner started by expandPlaylist stops whether or not a playlist was produced.
            hideRefreshSpinner();
         }

         else if ("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }

         else if ("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The status extra must be a PlaylistStatus constant name, otherwise valueOf throws
               // IllegalArgumentException; only ERROR_EXPANDING changes anything here, by stopping
               // the spinner.
               switch (PlaylistStatus.valueOf(status)) {
               case ERROR_LOADING:
               case ERROR_SAVING:
                  break;
               case ERROR_EXPANDING:
                  hideRefreshSpinner();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Toggles the current time's visibility on each timer tick. textBlinkVisible starts false, so
    * the first tick hides the text and the next shows it; stopBlink stops the timer and forces the
    * text visible without resetting the flag.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            final int visibility = (textBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            textBlinkVisible = !textBlinkVisible;
         }
      }
   });

   /**
    * Mirrors the audio service's broadcasts into the control strip and list, ignoring them unless
    * the service is playing this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean playingThisPlaylist = isPlayingThisPlaylist();
         if (!playingThisPlaylist)
            return; // Our stuff is not playing, don't care about it
         if ("com.telderen.djbukankalengkalengoffline.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.STATE");
            // The state extra must name a PlaybackState constant; a missing or unknown value makes
            // valueOf throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
            switch (state) {
            case Stopped:
               // onStop clears seekBar, so it is looked up again if needed.
               if (seekBar == null)
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               updatePlayButtons(false);
               stopBlink();
               // The title is blanked only when it shows something other than the "no track" text,
               // so that text survives a stop.
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  setTrackTitleText("");
               break;
            case Preparing:
               if (audioService != null)
                  setTrackTitleText(audioService.getNowPlayingText());
               updatePlayButtons(true);
               stopBlink();
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;
            case Playing:
               updateControls();
               updatePlayButtons(true);
               stopBlink();
               break;
            case Paused:
               updatePlayButtons(false);
               // A paused track makes the current-time text blink. Every other state calls
               // stopBlink, which leaves the time visible.
               if (blinkTimer != null)
                  blinkTimer.start();
               break;
            default:
               break;
            }
            // The list is redrawn after every state change so row indicators follow the playback
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.telderen.djbukankalengkalengoffline.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position extra defaults to 0 and drives both the bar and the formatted
               // current time.
               int position = intent.getIntExtra("com.telderen.djbukankalengkalengoffline.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.telderen.djbukankalengkalengoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the "no track" string; while the service is stopped, any other
            // text is blanked unless "no track" is already showing.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
            }
            setTrackTitleText(nowPlayingText);
         }
         else if ("com.telderen.djbukankalengkalengoffline.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.telderen.djbukankalengkalengoffline.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitleText(error);
            }
         }
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
    * result. An empty playlist with the fixed id and the stored modes is set as the manager's
    * current playlist before the EXPAND intent goes out, and the spinner shows until
    * PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.action.EXPAND", null, getApplicationContext(),
          Audio604852_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // This id must match the one used in onCreate so isSameAs checks treat both builds as
      // the same playlist.
      builder.id = "Audio604852/playlist_1044459_911592_604852";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClass = getClass().getName();

      Audio604852_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604852_track_files);
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604852_track_titles);
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604852_track_descriptions);
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604852_track_types);
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
      // The expanded list is saved straight away, so a later load can use it instead of expanding
      // again.
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      showRefreshSpinner();
   }

   /**
    * Puts the current playlist into the adapter, creating the adapter on first use, scrolls to the
    * stored row, then runs any pending auto-play. Auto-play needs a bound service; without one the
    * request stays pending for onServiceConnected. The requested track is played, or track 0 for a
    * plain auto-play, only when the service is stopped or is paused on another playlist.
    */
   private void refreshList() {
      if (recyclerView == null)
         return;
      else if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604852));
      }
      else { // update the play list
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Initial scroll
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // The row comes from savePlaylistState; with nothing stored the list starts at row 0.
         int index = prefs.getInt(LIST_INDEX_PREF, 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      // Auto-play track
      if (playlist != null && audioService != null) {
         // Both branches clear autoPlayPending once run, so a later refresh does not start
         // playback again; the return leaves the flag unchanged when neither request is pending.
         boolean playlistIsPlaying = false;
         if (autoPlayTrack >= 0) { // Always auto-play requested track
            playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (autoPlayPending) { // Only auto-play if audio not already playing
            playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
               playTrack(0);
         }
         else { // Nothing to auto-play
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * Shared by every playlist of this activity type, which is what makes shuffle and repeat sticky
    * between playlists.
    */
   private SharedPreferences getAppPrefs() {
      return getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored repeat mode, defaulting to OFF when nothing is stored, for example a stored
    * "ONE_TRACK" returns ONE_TRACK. A stored string that is not a constant name makes valueOf
    * throw. The list and service values are used only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
             Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         repeatMode = (playlist != null) ? playlist.repeatMode :
             ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
      }
      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         shuffleMode = (playlist != null) ? playlist.shuffleMode :
             ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
      }
      return shuffleMode;
   }

   /**
    * Writes the first fully visible row, the playlist's playback state and its current index into
    * the activity's private preferences; it runs from onPause and before a refresh so refreshList
    * can scroll back to the same row.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
         // visible, and it is stored as 0.
         if (index == RecyclerView.NO_POSITION)
            index = 0;
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX_PREF, index);
               if (playlist != null) {
                  editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                  editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Registers the current playlist with the manager and sends a SAVE request for the shared file
    * name; the manager answers with PLAYLIST_SAVED or ERROR.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.action.SAVE", null, this,
                Audio604852_PlaylistManager.class);
      intent.putExtra("com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
      Audio604852_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * False while the service is unbound or no playlist exists; otherwise it compares identities of
    * the two playlists with isSameAs.
    */
   private boolean isPlayingThisPlaylist() {
      return (audioService == null || playlist == null  ?
               false : playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * Before API 23 apps need no special access to write system settings, so the check passes.
    */
   private boolean canWriteSettings() {
      return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
            Settings.System.canWrite(this);
   }

   /**
    * A missing telephony service is treated as having a phone; only a device reporting
    * PHONE_TYPE_NONE counts as phone-less.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Brings the seek bar, times, title and play buttons in line with the service. When the service
    * is unbound or plays another playlist, everything is reset and the title shows "no track".
    * Otherwise, with a track loaded, the bar range, position and times are filled in, and polling
    * starts while the track plays; a new seek listener is attached on each call.
    */
   private void updateControls() {
      seekBar =(SeekBar ) findViewById(R.id.seekbar);
      if (seekBar != null) {

         if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
               seekBar.setMax(audioService.getDuration());
               // The title is refreshed from the service when the view is not cached or still
               // shows no real text, which playTrack forces by clearing the cached view.
               if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                  setTrackTitleText(audioService.getNowPlayingText());
               int position = audioService.getCurrentPosition();
               String positionText;
               // -1 from the service means no position yet, shown as 0:00; the same rule applies
               // to the duration below.
               if (position != -1) {
                  seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }
               setCurrentTimeText(positionText);
               int duration = audioService.getDuration();
               String durationText;
               if (duration != -1) {
                  durationText = TimeFormatter.format(duration);
               }
               else {
                  durationText = "0:00";
               }
               setTotalTimeText(durationText);
               if (audioService.isPlaying()) {
                  // progressRunnable takes over from here and reposts itself while playback
                  // continues.
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek; the programmatic setProgress calls from polling and
                  // broadcasts arrive with fromUser false and are ignored.
                  if (fromUser) {
                     if (audioService != null) {
                        // The time text follows the drag even when the service plays another list,
                        // but seeking is limited to this playlist.
                        if (isPlayingThisPlaylist())
                           audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Polls the service about once a second. It reposts itself only while the service reports
    * playing and seekBar is non-null; onStop clears seekBar, which ends the loop at its next run.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressRunnable, 1000);
            }
         }
      }
   };

   /**
    * Forces the current time back to visible so a stop in the hidden phase does not leave it
    * blank.
    */
   private void stopBlink() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * statusText is updated even when the view is missing, because onSaveInstanceState stores it
    * and other handlers compare against it.
    */
   private void setTrackTitleText(String text) {
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // Title reported to analytics by the base activity.
      return getString(R.string.Audio604852_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return ANALYTICS_EVENT_CATEGORY;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Class names of possible parent screens, read from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Negative positions are ignored; any other row goes straight to playTrack.
    */
   @Override
   public void onTrackSelected(int position) {
      if (position < 0)
         return;
      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds a row's context menu. Track info appears when the row has an item, then ringtone,
    * notification, alarm and share entries by their enabled flags. Cache entries follow the row's
    * cache state: cancel while queued or downloading, delete when cached, otherwise download and
    * play plus save for later for downloadable non-live tracks. Playback entries depend on whether
    * the row is the current track of the playlist the service plays.
    */
   @Override
   public void populateContextMenu(ContextMenu menu, int position) {
      // Context menu for selected item
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem selectedItem = playlist.getItem(position);
         if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title); // track title
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // Context menu options for current device Ringtone, Notification sound,
         // Alarm sound
         if (ringtoneEnabled && hasPhoneService()) {
            // Ringtone is also hidden on devices without a phone, matching the refusal in
            // setRingtoneFromItem.
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
         }

         if (selectedItem != null) {
            // Cache actions follow the row's cache state
            CacheItem.CacheState cacheState = (audioCacheService != null && audioCacheService.hasItem(selectedItem.uri)) ?
                  audioCacheService.getCacheItem(selectedItem.uri).state : CacheItem.CacheState.NONE;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
               menu.add(MENU_GROUP_CACHE_REMOVE_FROM_QUEUE, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            else if (audioCacheService != null && audioCacheService.isCached(selectedItem.uri))
               menu.add(MENU_GROUP_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            else if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
               menu.add(MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
               menu.add(MENU_GROUP_CACHE_QUEUE, position, Menu.NONE, R.string.audio_context_menu_save_for_later);
            }

            // Playback actions follow the service's state when the row is its current track
            AudioService.PlaybackState rowState = (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) ?
                  audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
            // A row that is not current, or is current while stopped, gets "play track"; a paused
            // current row gets play, stop and rewind, and a playing one gets pause, stop and
            // rewind.
            if (rowState == AudioService.PlaybackState.Stopped)
               menu.add(MENU_GROUP_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play_track);
            else {
               if (rowState == AudioService.PlaybackState.Paused)
                  menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
               else
                  menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
               menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
               menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
         }
      }
   }

   /**
    * Runs the context menu action chosen for a row, reading the row from the item id and the
    * action from the group id. Groups not listed here go to the superclass; handled ones return
    * true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if (index == -1) // indexed items should have an ID that matches their index
         return super.onContextItemSelected(item);
      switch (item.getGroupId()) {
         case (MENU_GROUP_TRACK_INFO):
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null) {
                  // Showing the progress dialog leads to onPrepareDialog, which starts the lookup
                  // for pendingItem.
                  pendingItem = selectedItem;
                  showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
            break;
         case (MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY):
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  // Fresh request codes keep this play PendingIntent and the playlist-load
                  // PendingIntent distinct from others the app has created.
                  final int requestCode = IdGenerator.next();
                  final Playlist currentPlaylist = playlist;
                  final String itemTitle = selectedItem.title;

                  final Intent serviceIntent = new Intent("com.telderen.djbukankalengkalengoffline.audio.action.PLAY", null, this, AudioService.class);
                  serviceIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TRACK_INDEX", index);
                  serviceIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     serviceIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  serviceIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio604852_PlaylistManager.getActionPrefix());
                  if (itemTitle != null && !itemTitle.isEmpty()) {
                     serviceIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TITLE", itemTitle);
                  }
                  // A PendingIntent for reloading this playlist from its file travels with the
                  // play intent, alongside the playlist id and the manager's action prefix.
                  Intent playlistLoadIntent = Audio604852_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                  serviceIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                  // The play intent is wrapped as a PendingIntent so the cache service can start
                  // playback after the download finishes. requestCode keeps it distinct from the
                  // playlist loader's.
                  PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                  // A null PendingIntent means playback could not be scheduled, so the user gets
                  // an error toast instead of a download.
                  if (autoPlayIntent != null) {
                     // A bound cache service is called directly; otherwise the download is sent as
                     // a DOWNLOAD intent carrying the same auto-play PendingIntent.
                     if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.telderen.djbukankalengkalengoffline.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                     }
                     analyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Deleting works bound or unbound; unbound it goes through a DELETE intent to the cache
         // service.
         case (MENU_GROUP_CACHE_DELETE):
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(selectedItem.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.telderen.djbukankalengkalengoffline.AudioCache.action.DELETE", null,
                                                         getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", selectedItem.uri);
                     startService(deleteIntent);

                  }
               }
            }
            break;
         case (MENU_GROUP_CACHE_REMOVE_FROM_QUEUE):
            // Cancelling a queued download needs the bound cache service; unbound, the choice does
            // nothing.
            if (playlist != null && audioCacheService != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null) {
                  audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         // Queues the track for later with AUTOPLAY false, bound or through a DOWNLOAD intent.
         case (MENU_GROUP_CACHE_QUEUE):
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.queueDownload(selectedItem.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.telderen.djbukankalengkalengoffline.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.FROM_URI", selectedItem.uri);
                     downloadIntent.putExtra("com.telderen.djbukankalengkalengoffline.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;

         // Setting a sound first needs write-settings access, then storage permission; the row
         // index travels through both steps.
         case (MENU_GROUP_RINGTONE): {
            if (ringtoneEnabled) {
               if (canWriteSettings())
                  requestStoragePermission(REQUEST_WRITE_RINGTONE_PERMISSION, index);
               else
                  requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, index);
            }
            break;
         }
         case (MENU_GROUP_NOTIFICATION): {
            if (notificationEnabled) {
               if (canWriteSettings())
                  requestStoragePermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, index);
               else
                  requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, index);
            }
            break;
         }
         case (MENU_GROUP_ALARM): {
            if (alarmEnabled) {
               if (canWriteSettings())
                  requestStoragePermission(REQUEST_WRITE_ALARM_PERMISSION, index);
               else
                  requestWriteSettingsPermission(REQUEST_WRITE_ALARM_PERMISSION, index);
            }
            break;
         }

         // Resuming a paused row and starting a stopped row both go through playTrack, which
         // restarts at position 0.
         case (MENU_GROUP_PLAY) :
         case (MENU_GROUP_PLAY_TRACK) :
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and stop act only when the row is the current track of the playlist the service
         // plays, guarding against a stale menu.
         case (MENU_GROUP_PAUSE):
            if (audioService != null && playlist != null) {
               boolean alreadyPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
               boolean indexInSameList = (alreadyPlayingThisPlaylist && playlist.isCurrentIndex(index));
               if (alreadyPlayingThisPlaylist && indexInSameList) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
            }
            break;
         case (MENU_GROUP_STOP):
            if (audioService != null && playlist != null) {
               boolean alreadyPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
               boolean indexInSameList = (alreadyPlayingThisPlaylist && playlist.isCurrentIndex(index));
               if (alreadyPlayingThisPlaylist && indexInSameList) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
            }
            break;
         // Rewinding the current track seeks the service to 0 and also clears its stored cache
         // progress; for other rows only the stored progress is cleared, and only when the cache
         // service is bound.
         case (MENU_GROUP_REWIND):
            if (audioService != null && playlist != null) {
               boolean alreadyPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
               boolean indexInSameList = (alreadyPlayingThisPlaylist && playlist.isCurrentIndex(index));
               boolean updateAdapter = false;
               if (alreadyPlayingThisPlaylist && indexInSameList) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                  }
                  updateAdapter = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                  updateAdapter = true;
               }
               if (updateAdapter) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Shares the row's description as plain text through the system chooser, falling back to
         // an app-name message when the description is empty.
         case (MENU_GROUP_SHARE): {
            if (shareEnabled) {
               AudioItem selectedItem = null;
               String message = "";
               Intent intent = null;
               if (playlist != null) {
                  selectedItem = playlist.getItem(index);
                  if (selectedItem != null) {
                     message = describeItem(selectedItem);

                     // Add a default message if somehow message is empty
                     if (message.length() == 0) {
                        message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Sets up the screen in order: inflates the control strip, wires the buttons, prepares the
    * list, restores saved state, reads the auto-play extras, and then loads, expands or builds the
    * playlist. Ads and theme colors come last, after the views exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio604852_activity_title);
      // The stub in the main layout becomes the music_controls layout; if inflation yields nothing
      // the stub is hidden.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflatedView = stub.inflate();
         if (inflatedView == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton iconButton;
      iconButton = (ImageButton) findViewById(R.id.prev);
      if (iconButton != null)
         iconButton.setOnClickListener(this);
      iconButton = (ImageButton) findViewById(R.id.next);
      if (iconButton != null)
         iconButton.setOnClickListener(this);
      iconButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (iconButton != null)
         iconButton.setOnClickListener(this);
      iconButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (iconButton != null)
         iconButton.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The layout must supply R.id.recycler; the list is used without a null check here and
      // elsewhere.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameResId == -1)
         appNameResId = AppInfo.getNameResId(this);

      boolean trackInfoRequested = false;
      // A non-null Bundle means recreation, and any saved or still pending track info request
      // makes the playlist load skip cached copies.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_PREF);
         trackInfoRequested = showingTrackInfo;
         lastBadStreamUrl = savedInstanceState.getString(LAST_BAD_HTML_PREF);
         pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_PREF);
         if (pendingItem != null)
            trackInfoRequested = true;
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_PREF);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_PREF);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_PREF);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_PREF);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PREF);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PREF);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION_PREF, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT);
         // The restored status goes back into the title view so it does not flash "no track" until
         // the service connects.
         if (statusText != null)
            setTrackTitleText(statusText);
         refreshSpinnerPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_PREF);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }

      // Auto-play either specified index or first track
      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
         // A notification launch or a specific track request arrives through these extras.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Auto-play happens only on a fresh launch: after rotation the Bundle is non-null, and a
      // notification launch sets the flag, so neither starts playback.
      autoPlayPending = (savedInstanceState == null && !fromNotification);

      // When the manager is already loading or expanding, no new request is made; a fresh start
      // only recomputes the expandable flags, and an expansion in progress shows the spinner.
      if (!Audio604852_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio604852_track_types, R.array.Audio604852_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;
            // The age limit for a loaded playlist is one day. While track info is pending it is 0,
            // so that path takes the newest copy.
            loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else {
            // Build the playlist directly from the resources
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The same id as in expandPlaylist, so both ways of building the list count as the
            // same playlist.
            builder.id = "Audio604852/playlist_1044459_911592_604852";
            builder = builder.loadFromResources(this, R.array.Audio604852_track_files, R.array.Audio604852_track_titles,
                                                      R.array.Audio604852_track_descriptions, R.array.Audio604852_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClass = this.getClass().getName();
            playlist = builder.build();
            // The service is usually not bound yet, so refreshList leaves any auto-play for
            // onServiceConnected.
            refreshList();
         }
      }
      else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604852_track_types, R.array.Audio604852_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio604852_PlaylistManager.isExpanding(this)) {
             showRefreshSpinner();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Set the theme colors
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();
      // White asks applyThemeColors for the toolbar theme's colors until onToolbarSwatchReady
      // supplies a swatch.
      applyThemeColors(Color.WHITE);
   }

   /**
    * Inflates the options menu, keeping or removing the share and refresh entries by their flags;
    * the refresh item is remembered so the spinner can expand it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Share button
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Refresh button
      if (needRefreshAction) {
         // A spinner requested before the menu existed is shown now that the item can be expanded.
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed is shown now that refreshMenuItem is
         // available.
         if (refreshSpinnerPending)
             showRefreshSpinner();
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Places the checkmarks from the stored modes: SEQUENTIAL checks shuffle off and any other mode
    * checks shuffle on; ALL_TRACKS and ONE_TRACK check their entries and anything else checks
    * repeat off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // Set the checkmark on playlist mode menu item
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
         if (shuffleModeMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                 R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem item = shuffleModeMenu.findItem(menuItemId);
            if (item != null)
               item.setChecked(true);
         }
      }

      // Set the checkmark on repeat mode menu item
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
         if (repeatModeMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int menuItemId = R.id.repeat_mode_off;
            switch (repeatMode) {
            case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
            case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
            default: break;
            }
            MenuItem item = repeatModeMenu.findItem(menuItemId);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * handledItem decides whether the superclass also sees the item; shuffle choices apply the mode
    * and then still pass the item on, and the repeat choices pass it on only when no playlist
    * exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handledItem = true;
      switch (item.getItemId()) {
      // The go-to-current-track entry only shows a toast here.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;

      // Playlist shuffle mode
      case R.id.shuffle_mode_off:
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handledItem = false;
         break;
      case R.id.shuffle_mode_on:
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         handledItem = false;
         break;

      // Playlist repeat mode
      case R.id.repeat_mode_off:
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         else
            handledItem = false;
         break;
      case R.id.repeat_mode_single:
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         else
            handledItem = false;
         break;
      case R.id.repeat_mode_all:
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         else
            handledItem = false;
         break;

      case R.id.stop: {
         if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         break;
      }

      // Shares what is playing: the service's now-playing text plus the URI for remote tracks when
      // a track is loaded, otherwise the description of the playlist's current row, and an
      // app-name message when both yield nothing.
      case R.id.share: {
         String message = "";
         if (audioService != null && audioService.isTrackLoaded()) {
            final String trackName = audioService.getNowPlayingText();
            message = trackName != null && trackName.length() > 0 &&
                  !trackName.equals(getString(R.string.no_track)) ?
                  (getString(R.string.listening_to, trackName)) : "";
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
               if (message.length() > 0) {
                  message += " ";
               }
               message += currentItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            message = describeItem(currentItem);
         }

         // Add a default message if somehow message is empty
         if (message.length() == 0) {
            message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
         }

         // Create share intent and send to user
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, message);
         startActivity(intent);
         break;
      }


      // Refresh (expand the playlist and reload it)
      case R.id.refresh:
         // The scroll row is saved before expanding, because the rebuilt list goes through
         // refreshList, which scrolls to the saved row.
         savePlaylistState();
         expandPlaylist();
         analyticsEventName();
         getActivityTitleForAnalytics();
         break;

      default:
         // Activity doesn't know about this. Let superclass handle it.
         handledItem = false;
         break;
      }
      // The superclass is asked only when this method did not handle the item.
      return handledItem || super.onOptionsItemSelected(item);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Saves the dialog, lookup, spinner, refresh and title state that onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO_PREF, pendingItem);
      }

      outState.putString(LAST_BAD_HTML_PREF, lastBadStreamUrl);

      outState.putBoolean(SHOWING_TRACK_INFO_PREF, showingTrackInfo);
      // The scroll offset is read from the live dialog view, and only while the dialog is showing.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_POSITION_PREF, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE_PREF, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_PREF, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_PREF, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_PREF, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_PREF, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_PREF, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinnerPending);
      outState.putBoolean(NEED_REFRESH_ACTION_PREF, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void setContentView() {
      // Supplies the main audio layout to the base activity.
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Binds the audio and cache services, registers the three local broadcast receivers once each,
    * and refreshes the controls. Binding and registration are undone in onStop, so they repeat on
    * every visible start.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      // bindRequested blocks a second bind while the first is still connecting; playTrack sets the
      // same flag when it binds.
      if (!serviceBound && !bindRequested) {
         bindRequested = true; // request bind
         Intent intent = new Intent("com.telderen.djbukankalengkalengoffline.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.PLAYER_TYPE", 0);
         // Bind this Activity to the service so we can make service calls immediately after playing.
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service stays bound until onStop.
      if (!cacheBound)
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // Register for broadcast messages from the AudioService
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.telderen.djbukankalengkalengoffline.broadcast.STATE_CHANGED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.POSITION_CHANGED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.TRACK_CHANGED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, filter);
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.telderen.djbukankalengkalengoffline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.telderen.djbukankalengkalengoffline.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.telderen.djbukankalengkalengoffline.Audio604852.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      updateControls();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache sync, unbinds both services and unregisters the receivers. Cached views are cleared, so
    * lookups run again after a restart.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio604852_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Checking bindRequested too means a bind that never connected is still undone.
      if (serviceBound || bindRequested) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Stop listening for broadcast messages
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      hideRefreshSpinner();
   }

   /**
    * A background of -1 means no swatch color, so only the foreground is applied to the controls.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(foregroundColor);
   }

   /**
    * Cancels a running info lookup and drops the pending item and the service reference before the
    * base class tears down.
    */
   @Override
   protected void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Saves the scroll row and playback position each time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaylistState();

      retainingInstance = false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Keys for the playback state and current track written by savePlaylistState into the
    * activity's private preferences.
    */
   private static final String PLAYER_STATE_PREF = "playerState";
   private static final String CURRENT_TRACK_PREF = "currentTrack";

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being carried through a configuration change; onPause clears
      // it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * For expandable playlists, refreshes the ad and then re-syncs with the manager's last status:
    * an expanded status expands again, and a saved one reloads the stored copy if it is under a
    * day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio604852_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS); // consider playlist old after a day
         }
      }
   }

   /**
    * Builds the two managed dialogs. The track info view is kept in trackInfoView so
    * onPrepareDialog can fill it each time it is shown, and both its OK button and cancelling
    * clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
      case TRACK_INFO_DIALOG_ID:
      {
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title)
                                     .setView(trackInfoView)
                                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                           showingTrackInfo = false;
                                        }
                                     })
                                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                           showingTrackInfo = false;
                                        }
                                     })
                                     .create();
         return dialog;
      }
      case GETTING_TRACK_INFO_DIALOG_ID:
      {
         // Cancelling the progress dialog stops a running lookup and removes the dialog; it does
         // nothing once the request has been cleared.
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
         });
         return dialog;
      }
      default: {
         return super.onCreateDialog(id);
      }
      }
   }

   /**
    * Puts the track info fields into the track info dialog's views.
    */
   void updateTrackViews() {
      // Every field is passed, including empty ones; hiding empty sections is left to
      // refreshTrackViews.
      if (trackInfoView != null) {
         TrackInfo.fillDialog(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
      }
   }

   /**
    * Shows the track info dialog's sections that have text and hides the empty ones, and
    * restores the description's scroll position.
    */
   void refreshTrackViews() {
      if (trackInfoView == null) return;
      TrackInfo.showSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
      TrackInfo.showSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
      TrackInfo.showSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
      TrackInfo.showSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
      // The scroll position is restored only when a description section is shown, and posted so it
      // runs after the current layout pass.
      if (TrackInfo.showSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
         final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            scrollView.post(new Runnable() {
               @Override
               public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
               }
            });
         }
      }
   }

   /**
    * Drops the pending track info request, so a cancel of the progress dialog no longer applies.
    */
   void clearTrackState() {
      pendingTask = null;
      pendingItem = null;
   }

   /**
    * Runs each time a managed dialog is shown. The track info dialog is filled from the stored
    * fields. For the progress dialog, the lookup for pendingItem starts here: live streams go to
    * the online task unless their URL is recorded as bad, assets are opened from the app's assets,
    * and other items go to the metadata task by URI.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case (TRACK_INFO_DIALOG_ID): {
            if (showingTrackInfo && trackInfoView != null) {
               updateTrackViews();
               refreshTrackViews();
            }
            break;
         }
         case (GETTING_TRACK_INFO_DIALOG_ID): {
            if (pendingItem != null) {
               final AudioItem item = pendingItem;
               if (item.type.isLiveStream()) { // Streaming audio
                  // A URL that has already returned unusable HTML is not fetched again.
                  // lastBadStreamUrl is kept across recreation through the saved state.
                  if (isNotKnownBad(item.uri)) {
                     pendingItem = item;
                     OnlineInfoTask onlineTask = new OnlineInfoTask(new Audio604852OnlineInfoCallback(this, item));
                     pendingTask = onlineTask;
                     onlineTask.execute(new String[]{item.uri});
                  }
                  else { // HTML already known to be invalid
                     // For a URL with known bad info, the info dialog is shown without fetching.
                     handler.post(new Audio604852ShowInfoRunnable(this, item));
                  }
               }
               else { // Local audio
                  pendingItem = item;
                  if (item.isAsset()) { // Asset
                     AssetInfoLoader assetLoader = new AssetInfoLoader(new Audio604852TrackInfoListener(this, item));
                     pendingTask = assetLoader;
                     try {
                        String trackPath = item.uri;
                        // playlist is assumed non-null here, since the pending item came from it.
                        String folder = playlist.audioFolder;
                        // Assets sit under the playlist folder when one is set. For example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder))
                           trackPath = folder + "/" + trackPath;
                        AssetFileDescriptor descriptor = getAssets().openFd(trackPath);
                        assetLoader.execute(new AssetFileDescriptor[]{descriptor});
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the pending request is cleared and the
                        // progress dialog is removed on the next handler pass, because it is still
                        // being prepared here, with a toast that the info could not be got.
                        clearTrackState();
                        if (handler != null) {
                           handler.post(new Audio604852InfoErrorRunnable(this));
                        }
                     }
                  }
                  else {
                     MetadataTask metadataTask = new MetadataTask(new Audio604852TrackInfoListener(this, item));
                     pendingTask = metadataTask;
                     metadataTask.execute(new String[]{item.uri});
                  }
               }
            }
            else {
               // With no pending item the progress dialog would stay up forever, so it is removed
               // on the next handler pass.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                     }
               });
               }
            }
            break;
         }
         default: {
            break;
         }
      }
   }

   /**
    * Dispatches the control strip buttons.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      else if (v.getId() == R.id.play) {
         // Play hands this playlist to the service and plays its current row, or row 0 when no
         // playlist exists.
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.TRACK_INDEX",
                  (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
            intent.putExtra("com.telderen.djbukankalengkalengoffline.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (v.getId() == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (v.getId() == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (v.getId() == R.id.prev) {
         // Previous and next go to the service only when it plays this playlist; otherwise only
         // the local current row moves and the list is redrawn.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (v.getId() == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (v.getId() == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (v.getId() == R.id.indicator_repeat) {
         // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
         default:
            break;
         }
      }
   }


   /**
    * Ends the storage permission step: a granted sound request sets the sound for the stored row,
    * other codes go to the superclass, and the pending fields are reset in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case (REQUEST_WRITE_RINGTONE_PERMISSION): {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      }
      case (REQUEST_WRITE_NOTIFICATION_PERMISSION): {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      }
      case (REQUEST_WRITE_ALARM_PERMISSION): {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      }

      default: {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Return from the write-settings screen: if access is now granted and a chain is pending, the
    * storage step runs next; if access is still missing the chain is dropped. Every result also
    * goes to the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case (REQUEST_WRITE_SETTINGS_PERMISSION): {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
               // Continue with the operation
               requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            }
         }
         else {
            // User did not authorize setting permission
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      // Back is left to the base activity.
      super.onBackPressed();
   }
}
