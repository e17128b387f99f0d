package com.telderen.djbukankalengkalengoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: asset tracks from audioFolder/uri in the
 * assets, remote tracks from their file in the download cache, or else streamed from their URL.
 * A PLAY that picks a track under SHUFFLE draws a new shuffled order starting from it. Activities
 * bind to it to read its state and start it with the audio.action.PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT actions; it reports through local broadcasts. While a track plays it runs in the foreground
 * with a notification that opens the playlist's activity.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.telderen.djbukankalengkalengoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which onPlaylistLoaded and onPlaylistExpanded hand lists to. */
    private static volatile AudioService instance;

    /** Where (ms) the next track that gets prepared starts; used once, then back to 0. */
    public int startPosition;

    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The current track comes from its URL, not from the assets or the download cache. */
    private boolean streaming;
    /** The download cache, bound from onCreate to onDestroy; null until connected. */
    private AudioCacheService cacheService;
    private String nowPlayingText = "";
    private int playerType;
    /** Resume when audio focus comes back; set by a transient focus loss. */
    private boolean autoResume;
    /** A PLAY for a playlist not loaded yet: its id and track, played once the list arrives. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private int lastStartId;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Events from a player released by startTrack or stop are ignored.
            if (mp != player) return;
            prepared = true;
            // startPosition is set by seekTo while preparing, and is cleared once used.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            // A pause that came while preparing leaves the track paused at its start.
            if (state == PlaybackState.Preparing) {
                startPlayer();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) return;
            // The playlist's modes pick the next track: the same one under ONE_TRACK, the first
            // again under ALL_TRACKS, and none at the end of the list otherwise.
            int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
            if (index != -1) {
                startTrack(index);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(getString(R.string.unable_to_play_track, nowPlayingText));
            }
            // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
            // afterwards.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp != player) return;
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            send(intent);
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // prepared is checked because a pause during preparing leaves the player
                // unprepared.
                if (autoResume && state == PlaybackState.Paused && prepared) {
                    startPlayer();
                }
                autoResume = false;
            } else if (state == PlaybackState.Playing) {
                pause();
                // Only a short loss (a call, another app's sound) resumes by itself.
                autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A playlist manager loaded a list; a PLAY waiting for that list now plays its track. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a list; a PLAY waiting for that list now plays its track. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their worker thread; the service takes the list on the main thread. */
    private static void handOver(final Playlist loaded) {
        // Posted to the main thread, where every other change to playlist and state happens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the task runs, because the service may have ended since
                // the post.
                AudioService service = instance;
                if (service != null) {
                    service.playPending(loaded);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From Android O a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Bound for the service's whole life. onDestroy unbinds.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so stop's stopSelf(lastStartId) won't end the service when a newer start has come
        // in.
        lastStartId = startId;
        // A null intent or a missing action changes nothing but lastStartId.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            // A command without PLAYER_TYPE keeps the last value, which goes out with each state
            // broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) move(playlist.previous());
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) move(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // The player is released first, so none of its callbacks reaches a service being torn
        // down.
        releasePlayer();
        unbindService(cacheConnection);
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list that the next PLAY, PREVIOUS and NEXT act on. A track already playing goes
     * on; the list takes over the playback state.
     */
    public void setPlaylist(Playlist playlist) {
        // The list given up is shown as stopped. Only the list in use mirrors the service's state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether playback, paused by a short loss of audio focus, resumes when the focus returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes from a URL rather than the assets or the download cache. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** True when a track is prepared, so its position and duration are known. */
    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    /** The loaded track, null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track's title (its URI when it has none), "" before the first track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when no track is loaded or the length is unknown (live streams). */
    public int getDuration() {
        int duration = isTrackLoaded() ? player.getDuration() : -1;
        // A live stream reports 0 or -1; both become -1.
        return (duration > 0) ? duration : -1;
    }

    /** Seeks the loaded track; a track still preparing starts at that position. */
    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            startPosition = position;
        }
    }

    /**
     * PLAY: with a PLAYLIST_ID that is not the current list's, loads that list (firing
     * PLAYLIST_LOAD_INTENT) and plays TRACK_INDEX once it arrives. Otherwise plays TRACK_INDEX.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Every PLAY drops the PLAY still waiting for its list.
        pendingPlaylistId = null;
        // A PLAYLIST_ID naming the current list plays directly.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The title is shown while the list loads.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing waiting, so nothing plays.
                    pendingPlaylistId = null;
                }
            }
            // Without a load intent this PLAY does nothing.
            return;
        }
        playIndex(index);
    }

    /**
     * Resumes the paused track when index is it, else plays index (or the current track). A track
     * picked under SHUFFLE starts a new shuffled order.
     */
    private void playIndex(int index) {
        if (playlist == null || playlist.size() == 0) return;
        boolean picked = playlist.isValidIndex(index);
        if (!picked) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            // Nothing chosen yet: the first track in play order.
            playlist.setCurrentIndex(-1);
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // The same track is already loaded: it resumes, or keeps playing, instead of restarting.
        if (state != PlaybackState.Stopped && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    startPlayer();
                } else {
                    // Paused while preparing: back to Preparing, so onPrepared starts it.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // Only a picked track reshuffles. The index is set first so the new order starts from it.
        if (picked && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        startTrack(index);
    }

    /** PREVIOUS and NEXT: plays the track the playlist moved to; at either end nothing changes. */
    private void move(int index) {
        if (index != -1) {
            startTrack(index);
        }
    }

    /** Plays the track a PLAY waits for when the list is the one it named and holds that track. */
    private void playPending(Playlist loaded) {
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)
                && (pendingTrackIndex < 0 || loaded.isValidIndex(pendingTrackIndex))) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playIndex(pendingTrackIndex);
        }
    }

    /** Loads the playlist's track at index into a new player, which starts once prepared. */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // The old player goes before the new one is made. Its late callbacks fail the mp != player
        // check.
        releasePlayer();
        currentItem = item;
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        send(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekListener);
        try {
            // A remote track streams when the cache service isn't connected yet or has no file for
            // it.
            streaming = item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri));
            if (streaming) {
                player.setDataSource(item.uri);
            } else if (item.isRemote()) {
                player.setDataSource(cacheService.getCachePath(item.uri));
            } else {
                String path = item.uri;
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    // E.g. audioFolder "music" and uri "a.mp3" open the asset "music/a.mp3".
                    path = playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor afd;
                try {
                    afd = getAssets().openFd(path);
                } catch (IOException e) {
                    fail(getString(R.string.unable_to_open_asset_file, item.uri));
                    return;
                }
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player keeps its own reference to the descriptor, so it is closed once
                    // setDataSource returns.
                    afd.close();
                }
            }
            // Set before prepareAsync so onPrepared sees Preparing and starts the player.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    private void startPlayer() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** Ends playback and releases the player; the service then ends once no one is bound. */
    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        autoResume = false;
        // An already stopped service sends no second Stopped broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Ends only if no newer start came in, and only once nothing is bound.
        stopSelf(lastStartId);
    }

    /**
     * Stops and reports a track that can't be played; the error comes after the Stopped state,
     * which clears the screens' title, so the message stays shown.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so isTrackLoaded and onPrepared never see a stale true.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);
        // While stopped no notification is posted, so the text change can't bring one back.
        if (state != PlaybackState.Stopped) {
            updateNotification();
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground with the notification while preparing or playing; paused, the notification
     * stays but can be dismissed; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.ownerClass);
            // Tells the opened activity that it was started from the notification.
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            // Leaves foreground but keeps the notification. notify with the same id then updates
            // it as dismissible.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
