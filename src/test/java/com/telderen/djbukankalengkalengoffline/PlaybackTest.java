/*
 * Drives the Audio604852 and Audio604848 screens under Robolectric against one AudioService taken
 * from a Host. It checks that taps, control clicks, track endings, focus changes and player errors
 * reach the service's player and show up again on the screen. Screens opened through launch() are
 * recorded so tearDown can pause, stop and destroy them. The tap, click and finishTrack helpers
 * each act and then call host.settle() before the caller asserts. player() reads the service's
 * private player field so tests can compare instances and shadow states. The last test uses the
 * context menu to set a track as ringtone, notification or alarm sound.
 */
package com.telderen.djbukankalengkalengoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playback through the screens with AudioService bound as Host binds it; set as ringtone. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	/**
	 * The service the screens work with; tests read its playlist, modes, position and player from
	 * this same instance.
	 */
	private AudioService service;
	/**
	 * Controllers for screens opened during a test, ended in tearDown in the order they were
	 * added.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		// Taken before any screen is launched, so every assert below looks at the instance the
		// screens act on.
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			// Each controller goes through pause, stop and destroy, so no screen outlives its
			// test.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void tapPlaysTrackAndControlsShowIt() {
		Audio604852 a = launch(Audio604852.class);
		tap(a, 2);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(State.STARTED, playerState());
		assertEquals("Bass Drop", text(a, R.id.track_title));
		// The total reads 1:00 because the tracks here are 60 s long, as finishTrack relies on.
		assertEquals("1:00", text(a, R.id.time_total));
		assertPlayingShown(a, true);
		// Five seconds on the main looper's clock show as 0:05 in the elapsed text, so the screen
		// refreshes it while the player runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("0:05", text(a, R.id.time_current));
	}

	@Test
	public void controlsActOnPlayerAndScreenFollows() {
		Audio604852 a = launch(Audio604852.class);
		tap(a, 1);
		MediaPlayer player = player();
		click(a, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(State.PAUSED, playerState());
		assertPlayingShown(a, false);

		click(a, R.id.play);
		// assertSame proves play resumed the paused player instead of creating a new one.
		assertSame("resumes the paused track", player, player());
		assertEquals(State.STARTED, playerState());
		assertPlayingShown(a, true);

		SeekBar seekBar = a.findViewById(R.id.seekbar);
		// The listener is called as a user drag (fromUser true) to 30000 ms, so the service
		// position is 30000 / 1000 = 30 and the text reads 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30, service.getCurrentPosition() / 1000);
		assertEquals(30000, seekBar.getProgress());
		assertEquals("0:30", text(a, R.id.time_current));

		click(a, R.id.next);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Bass Drop", text(a, R.id.track_title));
		// Next from index 1 goes to 2 and resets the elapsed text to 0:00.
		assertEquals("0:00", text(a, R.id.time_current));
		click(a, R.id.prev);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Tin Drum", text(a, R.id.track_title));
		assertEquals(State.STARTED, playerState());

		click(a, R.id.stop);
		assertTrue(service.isStopped());
		// The player field is null once stopped, so playerState() cannot be used after this point;
		// only the screen is checked.
		assertEquals(null, player());
		assertPlayingShown(a, false);
		// Stopping clears the title and puts the seek bar back to 0.
		assertEquals("", text(a, R.id.track_title));
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void endedTrackAdvancesByModes() {
		Audio604852 a = launch(Audio604852.class);
		tap(a, 0);
		// With the starting repeat mode, the end of track 0 moves on to 1.
		finishTrack();
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Tin Drum", text(a, R.id.track_title));

		// Repeat cycles on each click: OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, as the
		// asserts below show.
		click(a, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		MediaPlayer ended = player();
		finishTrack();
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// A repeated track gets a new player instance rather than reusing the one that ended.
		assertNotSame("the track starts again", ended, player());
		assertEquals(State.STARTED, playerState());

		click(a, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		tap(a, 3);
		// With ALL_TRACKS the last row, 3, wraps to index 0 when it ends.
		finishTrack();
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("Intro Beat", text(a, R.id.track_title));

		click(a, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		tap(a, 3);
		// With OFF the last row ending stops the service instead of wrapping.
		finishTrack();
		assertTrue(service.isStopped());
		assertPlayingShown(a, false);
	}

	@Test
	public void shuffledTracksEachPlayOnceThenStop() {
		Audio604852 a = launch(Audio604852.class);
		click(a, R.id.indicator_shuffle);
		// the track the old order ends with: picked, it starts a new order
		int[] order = ReflectionHelpers.getField(service.getPlaylist(), "order");
		// order is the playlist's private shuffle order, read by reflection; its last entry is the
		// track tapped here.
		int last = order[order.length - 1];
		tap(a, last);
		assertEquals(last, service.getPlaylist().getCurrentIndex());
		// The picked track plus three completions must give four distinct indices, one full round,
		// and a fifth completion then stops.
		Set<Integer> played = new HashSet<>(Collections.singleton(last));
		for (int i = 0; i < 3; i++) {
			finishTrack();
			assertTrue(service.isPlaying());
			played.add(service.getPlaylist().getCurrentIndex());
			assertEquals(service.getCurrentItem().title, text(a, R.id.track_title));
		}
		assertEquals(4, played.size());
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void notificationOpensThePlaylistScreen() {
		Audio604852 a = launch(Audio604852.class);
		tap(a, 1);
		// The last foreground notification carries the playing track's title as its text.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Tin Drum", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent gives the intent wrapped by the notification's PendingIntent: it targets
		// Audio604852 with fromNotification true.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio604852.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		MediaPlayer player = player();
		// A second screen opened from that intent keeps the same player, so no playback restarts,
		// and it still shows the current track as playing.
		ActivityController<Audio604852> reopened = Robolectric.buildActivity(Audio604852.class, open).setup();
		screens.add(reopened);
		host.settle();
		assertSame("no autoplay from the notification", player, player());
		assertEquals("Tin Drum", text(reopened.get(), R.id.track_title));
		assertPlayingShown(reopened.get(), true);

		click(a, R.id.stop);
		// Stop ends the foreground state and removes the notification.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
	}

	@Test
	public void launchLeavesThePlayingTrackPlaying() {
		// Launched without launch(), so it is not in screens and can be destroyed here before the
		// second screen opens.
		ActivityController<Audio604852> first = host.launch(Audio604852.class);
		tap(first.get(), 2);
		MediaPlayer player = player();
		first.pause().stop().destroy();
		launch(Audio604852.class);
		// The new screen finds track 2 still playing on the same player.
		assertSame(player, player());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playerErrorStopsAndShowsMessage() {
		Audio604852 a = launch(Audio604852.class);
		tap(a, 1);
		// Fires the shadow player's error listener with MEDIA_ERROR_UNKNOWN; the service stops and
		// the title view shows the failure message.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.settle();
		assertTrue(service.isStopped());
		assertPlayingShown(a, false);
		assertEquals("Unable to play Tin Drum.", text(a, R.id.track_title));
	}

	@Test
	public void shortFocusLossPausesUntilFocusReturns() {
		Audio604852 a = launch(Audio604852.class);
		tap(a, 1);
		// The listener is the one from the last audio focus request made through this
		// AudioManager.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// A transient loss pauses the player; GAIN then resumes it, seen on both the player state
		// and the play and pause buttons.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		host.settle();
		assertEquals(State.PAUSED, playerState());
		assertPlayingShown(a, false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		host.settle();
		assertEquals(State.STARTED, playerState());
		assertPlayingShown(a, true);
	}

	/** Audio604848's PLAY names its playlist: a service holding another list loads it, then plays. */
	@Test
	public void playForAnotherPlaylistLoadsItFirst() {
		Audio604848 a48 = launch(Audio604848.class);
		// Waits until the 604848 manager reports SAVED, so the screen's list is ready before a row
		// is clicked.
		host.until(() -> Audio604848_PlaylistManager.getStatus(a48) == PlaylistStatus.SAVED);
		RecyclerView recycler = a48.findViewById(R.id.recycler);
		// One frame lets the recycler lay out its rows, so the holder for row 1 exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		// peekNextStartedService keeps the PLAY intent, so it can be started again later.
		Intent play = shadowOf(host.app).peekNextStartedService();
		assertEquals(service.getPlayAction(), play.getAction());
		host.settle();
		Playlist shown = service.getPlaylist();
		String title = shown.getItem(1).title;
		assertEquals(title, service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// Playing row 0 of the 604852 screen replaces the service's list with that screen's own
		// list.
		tap(launch(Audio604852.class), 0); // plays its own list
		assertEquals("Intro Beat", service.getNowPlayingText());
		host.app.startService(play);
		// Starting the kept PLAY intent again must bring back the list with the same id and play
		// it, so the test waits for both conditions.
		host.until(() -> service.getPlaylist().id.equals(shown.id) && service.isPlaying());
		// The list has the same id but is a different instance, the one the manager loaded.
		assertNotSame("the manager's loaded list", shown, service.getPlaylist());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(title, service.getNowPlayingText());
	}

	@Test
	public void setAsSoundMakesTrackTheDefault() throws Exception {
		// WRITE_EXTERNAL_STORAGE is granted before the menu actions run.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio604852 a = launch(Audio604852.class);
		// The bytes of row 2's asset; every write below must match them exactly.
		byte[] asset = read(a.getAssets().open("Audio604852/bass_drop.mp3"));
		ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
		// These four arrays line up by index: one pass each for ringtone, notification and alarm.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int[] labels = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			// No MediaStore provider here: the resolver numbers inserts from 1 and keeps what is written.
			Uri row = MediaStore.Audio.Media.getContentUri("external", i + 1);
			ByteArrayOutputStream written = new ByteArrayOutputStream();
			// Whatever the app writes to that row is collected in written.
			resolver.registerOutputStreamSupplier(row, () -> written);
			ContextMenuBuilder menu = new ContextMenuBuilder(a);
			// Builds the menu row 2 would show and picks the entry by its label.
			a.populateContextMenu(menu, 2);
			a.onContextItemSelected(item(menu, a.getString(labels[i])));
			final int type = types[i];
			host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
			// The i-th insert must carry its flag set to true and a RELATIVE_PATH of its folder
			// plus a slash, e.g. Environment.DIRECTORY_RINGTONES + "/".
			ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
			assertEquals(Boolean.TRUE, values.getAsBoolean(flags[i]));
			assertEquals(folders[i] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertArrayEquals(asset, written.toByteArray());
		}
	}

	/**
	 * Every screen opened here is destroyed in tearDown.
	 */
	private <T extends Activity> T launch(Class<T> cls) {
		ActivityController<T> controller = host.launch(cls);
		screens.add(controller);
		return controller.get();
	}

	private void tap(Activity a, int row) {
		RecyclerView recycler = a.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
		// is scrolled into view and one frame is run before the click.
		recycler.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the row out
		recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.settle();
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		host.settle();
	}

	/** Runs the clock past the 60 s track. */
	private void finishTrack() {
		// 61 s rather than 60, so the clock runs past the track's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		host.settle();
	}

	private MediaPlayer player() {
		// Null once the service has stopped.
		return ReflectionHelpers.getField(service, "player");
	}

	private State playerState() {
		return shadowOf(player()).getState();
	}

	private static void assertPlayingShown(Activity a, boolean playing) {
		// Playing shows pause and hides play (GONE); paused or stopped shows the reverse.
		assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MenuItem item(ContextMenuBuilder menu, String title) {
		// Compares titles as strings, which is why callers pass getString labels; throws
		// AssertionError if no item matches.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the stream in 8 KB chunks until read returns -1; the try block closes it.
			for (int n; (n = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
