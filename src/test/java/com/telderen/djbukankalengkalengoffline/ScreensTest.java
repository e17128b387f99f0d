package com.telderen.djbukankalengkalengoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three playlist screens as a user meets them: their lists, taps, menus, share and modes. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Ends with a dot so that extra keys and preference file names can be built by appending, e.g.
	 * PKG + "AudioActivity".
	 */
	private static final String PKG = "com.telderen.djbukankalengkalengoffline.";
	private final Host host = new Host();
	/**
	 * Every launched controller is kept here, whether or not the test waited for its rows, so that
	 * tearDown can close each one.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/**
	 * Closes the screens, whose receivers would otherwise stay registered with the process-wide
	 * LocalBroadcastManager, and empties the process-wide cache-map registry.
	 */
	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			// Steps down from resumed one callback at a time, so each screen's own pause and stop
			// handling runs before destroy.
			screen.pause().stop().destroy();
		}
		// One entry for each cache file name a test may register; a new name used by a test must
		// be added here too.
		for (String name : new String[] { "Audio604850_cache.dat", "Audio604852_cache.dat", "audio_cache.dat" }) {
			AudioCacheService.registerCacheMap(name, null);
		}
	}

	/** Each screen shows its title and its tracks; Audio604848's and Audio604850's .m3u entry expanded by their manager. */
	@Test
	public void screensOpenWithTitleAndTracks() {
		Activity a48 = open(Audio604848.class);
		assertEquals("Party Mix", toolbarTitle(a48));
		assertEquals(Arrays.asList("Intro Beat / From the party mix playlist", "Tin Drum / From the party mix playlist",
				"Bass Drop / From the party mix playlist", "Night Groove / A slow wobbling synth line",
				"Closing Chimes / Three chimes to end the set"), rows(a48));
		Activity a50 = open(Audio604850.class);
		assertEquals("DJ Set", toolbarTitle(a50));
		assertEquals(Arrays.asList("Intro Beat / Plucked bass notes to open the set", "Bass Drop / From the DJ set playlist",
				"Night Groove / From the DJ set playlist", "Closing Chimes / Three chimes to end the set"), rows(a50));
		Activity a52 = open(Audio604852.class);
		assertEquals("Tracks", toolbarTitle(a52));
		assertEquals(Arrays.asList("Intro Beat / Plucked bass notes to open the set", "Tin Drum / Six quick hits on a tin can",
				"Bass Drop / A falling bass sweep", "Night Groove / A slow wobbling synth line"), rows(a52));
		// The row art keeps its drawable's shape where nothing limits its width, as in a container scrolling sideways.
		ImageView art = (ImageView) ((ViewGroup) rowView(a52.findViewById(R.id.recycler), 0)).getChildAt(0);
		// The size is ignored in UNSPECIFIED mode, so 0 sets no limit.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		art.measure(unspecified, unspecified);
		// Equal heights mean the image was not scaled down to fit a width.
		assertEquals(art.getDrawable().getIntrinsicHeight(), art.getMeasuredHeight());
	}

	/** Audio604850's refresh expands the list again: the refresh item shows its progress view until PLAYLIST_EXPANDED. */
	@Test
	public void a50RefreshShowsProgressWhileExpanding() {
		Activity a = open(Audio604850.class);
		MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView().isShown());
		// Collapsing the action view is what marks the end of the expansion.
		host.until(() -> !refresh.isActionViewExpanded());
		// The same four rows as at open, so a refresh replaces the list rather than adding to it.
		assertEquals(4, rows(a).size());
	}

	/**
	 * Setting a sound without WRITE_SETTINGS asks first (OK opens the system settings); back with
	 * it but without storage access, a second confirm explains the storage request; once granted,
	 * SetRingtoneService gets the track.
	 */
	@Test
	public void a50SetAsSoundConfirmsEachPermission() {
		Activity a = open(Audio604850.class);
		AppOpsManager appOps = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
		// With the op errored, the app sees no WRITE_SETTINGS grant, so the first confirm appears.
		shadowOf(appOps).setMode("android:write_settings", Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Row 1 of this list is Bass Drop.
		click(longPress(a, 1), "Set as notification sound");
		confirm("The app needs permission to change system settings to set the sound.");
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode("android:write_settings", Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With a rationale due, the app explains before it asks, which gives the second confirm.
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Replays the return from the settings screen, so the app checks its permissions again.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		confirm("The app needs permission to save the track to your device.");
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

		// Granted before the callback, so a check of the permission made during it passes.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Bass Drop", ((AudioItem) set.getParcelableExtra(PKG + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	/**
	 * Audio604852's cache sync on connecting to AudioCacheService: a downloaded entry whose file is there is
	 * marked saved (its menu then offers Delete download), one whose file is gone is reset, and a
	 * saved one whose file is gone is unmarked.
	 */
	@Test
	public void a52CacheSyncMatchesDownloadsToFiles() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		String[] uris = { "intro_beat.mp3", "tin_drum.mp3", "bass_drop.mp3" };
		for (String uri : uris) {
			map.setItemFilename(uri, "f_" + uri);
			map.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		}
		// Of the three, only bass_drop is marked saved, and it gets no file.
		map.setItemDownloaded(uris[2], true);
		File present = new File(map.getCacheDirectory(), "f_" + uris[0]);
		present.getParentFile().mkdirs();
		// Only intro_beat's file exists; an empty file is enough for it to count.
		new FileOutputStream(present).close();
		// Registered before the screen opens, so the service finds this map when the screen
		// connects.
		AudioCacheService.registerCacheMap("Audio604852_cache.dat", map);
		Activity a = open(Audio604852.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The sync runs after connecting, so the test waits for the first result before checking
		// the other two.
		host.until(() -> cache.isCached(uris[0]));
		assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(uris[1]).state);
		assertFalse(cache.isCached(uris[2]));
		assertTrue(items(longPress(a, 0)).contains("Delete download"));
	}

	/** Audio604852 reads its manager's stored status: while it says LOADING the screen waits for that load. */
	@Test
	public void a52WaitsForALoadUnderWay() {
		// commit rather than apply, so the status is written before the launch reads it.
		host.app.getSharedPreferences(PKG + "Audio604852.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// Uses launch, not open, because open would wait for rows that only come after the load.
		Activity a = launch(host.launch(Audio604852.class));
		RecyclerView recycler = a.findViewById(R.id.recycler);
		// A missing adapter and an empty one both count as no rows shown.
		assertTrue(recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0);
		// Starting the load ends the wait; the playlist has four tracks.
		host.app.startService(Audio604852_PlaylistManager.createLoadIntent(host.app, "Audio604852_playlist.json"));
		host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
	}

	/** A tap plays that row's track; a long press shows that track's menu, with Pause for the playing one. */
	@Test
	public void rowTapPlaysAndLongPressShowsTrackMenu() {
		Activity a = open(Audio604850.class);
		AudioService service = host.service(AudioService.class);
		assertTrue(rowView(a.findViewById(R.id.recycler), 2).performClick());
		// peek leaves the intent queued, unlike getNextStartedService.
		Intent play = shadowOf(host.app).peekNextStartedService();
		assertEquals(service.getPlayAction(), play.getAction());
		// Row 2 of Audio604850 is Night Groove.
		assertEquals(2, play.getIntExtra(PKG + "extra.TRACK_INDEX", -1));
		// Playback starts asynchronously, so the test waits for it.
		host.until(() -> service.isPlaying() && "Night Groove".equals(service.getCurrentItem().title));
		assertEquals("Night Groove", ((TextView) a.findViewById(R.id.track_title)).getText().toString());

		AlertDialog menu = longPress(a, 1);
		assertEquals("Bass Drop", shadowOf(menu).getTitle().toString());
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
				"Share", "Play"), items(menu));
		menu.dismiss();
		// The playing row's menu ends with Pause, Stop and Rewind in place of Play.
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
				"Share", "Pause", "Stop", "Rewind"), items(longPress(a, 2)));
	}

	/**
	 * Share sends "Listening to ...": the app's name while nothing has played, then the playing
	 * track (options menu), or the long-pressed row's track with its artist (its menu).
	 */
	@Test
	public void shareSendsListeningToText() {
		// Opened from the notification, the screen does not auto-play.
		Intent fromNotification = new Intent(host.app, Audio604850.class).putExtra("fromNotification", true);
		Activity a = open(Robolectric.buildActivity(Audio604850.class, fromNotification).setup());
		RecyclerView recycler = a.findViewById(R.id.recycler);
		shadowOf(a).clickMenuItem(R.id.share);
		// Nothing has played yet, so the app's name is shared.
		assertEquals("Listening to DJ Bukan Kaleng Kaleng Offline", sharedText(a));
		rowView(recycler, 2).performClick();
		host.until(() -> host.service(AudioService.class).isPlaying());
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Night Groove", sharedText(a));
		// Row 1 is Bass Drop while Night Groove plays; the row menu adds the artist, the options
		// menu does not.
		click(longPress(a, 1), "Share");
		assertEquals("Listening to Bass Drop (Kaleng Crew)", sharedText(a));
	}

	/** Audio604852's shuffle and repeat: the indicators toggle with a toast, the options menu sets them; each mode is saved. */
	@Test
	public void shuffleAndRepeatTogglesUpdateIndicatorToastAndSavedMode() {
		Activity a = open(Audio604852.class);
		AudioService service = host.service(AudioService.class);
		// Modes are saved under REPEAT_MODE and PLAYLIST_MODE as the enum constant names.
		SharedPreferences prefs = a.getSharedPreferences(PKG + "AudioActivity", 0);
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
		// Read before any toggle, as the reference for the off state.
		ColorFilter inactive = shuffle.getColorFilter();

		// The first click gives ONE_TRACK, the second ALL_TRACKS.
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// The menu item sets the mode directly instead of stepping through the cycle.
		shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertNotEquals(inactive, shuffle.getColorFilter());
		// Turning shuffle off saves SEQUENTIAL and restores the inactive filter.
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(inactive, shuffle.getColorFilter());
	}

	/** Audio604848: a tap plays the row's track through AudioService. */
	@Test
	public void a48TapPlaysThroughAudioService() {
		Activity a = open(Audio604848.class);
		AudioService service = host.service(AudioService.class);
		// Row 3 of Audio604848 is Night Groove.
		assertTrue(rowView(a.findViewById(R.id.recycler), 3).performClick());
		host.until(() -> service.isPlaying());
		assertEquals("Night Groove", service.getCurrentItem().title);
		// The service's index equals the adapter position, so tracks expanded from the .m3u count
		// one by one.
		assertEquals(3, service.getPlaylist().getCurrentIndex());
	}

	/**
	 * Registers the controller for tearDown without waiting for rows.
	 */
	private <T extends Activity> T launch(ActivityController<T> controller) {
		screens.add(controller);
		return controller.get();
	}

	/** Launches the screen and waits for its track rows. */
	private <T extends Activity> T open(Class<T> cls) {
		return open(host.launch(cls));
	}

	private <T extends Activity> T open(ActivityController<T> controller) {
		T activity = launch(controller);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The condition needs at least one row.
		host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
		return activity;
	}

	private static CharSequence toolbarTitle(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
	}

	/** Title and description of every row, scrolling each into view. */
	private static List<String> rows(Activity activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		// Goes by the adapter's count rather than the child count, so rows off screen are
		// included.
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
			View row = rowView(recycler, i);
			rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.row_description)).getText());
		}
		return rows;
	}

	private static View rowView(RecyclerView recycler, int position) {
		// Scrolls, then measures and lays out at once at the current size, so the holder for a row
		// just scrolled in exists when looked up.
		recycler.scrollToPosition(position);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
		recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and returns the context menu dialog it shows. */
	private AlertDialog longPress(Activity activity, int position) {
		assertTrue(rowView(activity.findViewById(R.id.recycler), position).performLongClick());
		// Runs the queued main-thread work so the menu dialog is showing.
		host.pump();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/** The latest dialog asks msg with OK and Cancel; presses OK. */
	private void confirm(String msg) {
		// These confirms are support-library dialogs, unlike the row menus.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(msg, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		host.pump();
	}

	private static String sharedText(Activity activity) {
		// Each call takes the intent off the queue, so every share reads its own.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void click(AlertDialog menu, String title) {
		int index = items(menu).indexOf(title);
		// The title is the failure message.
		assertTrue(title, index >= 0);
		shadowOf(menu).clickOnItem(index);
		host.pump();
	}
}
