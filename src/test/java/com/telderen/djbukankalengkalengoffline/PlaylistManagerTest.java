/*
 * Tests the three playlist manager services by starting intents built the way their screens build
 * them. It catches the local broadcasts the services send back, then checks each manager's status
 * and current playlist. Each Manager entry bundles a screen name, a service class, an action
 * prefix, static accessors and that screen's four resource arrays, so most tests loop the same
 * steps over all three managers. setUp registers one receiver for every manager's five broadcast
 * actions and clears each current playlist. run() clears the received broadcasts, starts the
 * intent and waits through host.until for the named broadcast. The last two tests check Playlist's
 * next and previous directly, with no manager involved.
 */
package com.telderen.djbukankalengkalengoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three playlist managers driven by the intents their activities start, answered by their
 * statuses and local broadcasts; and the Playlist rules for next and previous.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key the managers read or send, e.g. EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.telderen.djbukankalengkalengoffline.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	/** One manager: its class, prefix, statics and its screen's track arrays. */
	private static final class Manager {
		final String screen;
		final Class<? extends Service> cls;
		final String prefix;
		/**
		 * Reads the manager's status for a context; 604848 exposes it as getStatus, the other two
		 * as readStatus.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * Files, titles, descriptions and types, in the order expandIntent and fromResources read
		 * them.
		 */
		final int[] arrays;

		Manager(String screen, Class<? extends Service> cls, String prefix, Function<ContextWrapper, PlaylistStatus> status,
				Supplier<Playlist> current, Consumer<Playlist> setCurrent, int... arrays) {
			this.screen = screen;
			this.cls = cls;
			this.prefix = prefix;
			this.status = status;
			this.current = current;
			this.setCurrent = setCurrent;
			this.arrays = arrays;
		}

		String file() {
			// E.g. "Audio604848_playlist.json" for the first manager.
			return screen + "_playlist.json";
		}

		Intent intent(String action) {
			// An explicit intent to cls whose action is prefix + "action." + action, e.g. prefix +
			// "action.LOAD".
			return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), cls);
		}
	}

	private static final Manager[] MANAGERS = {
		new Manager("Audio604848", Audio604848_PlaylistManager.class, Audio604848_PlaylistManager.getActionPrefix(),
				Audio604848_PlaylistManager::getStatus, Audio604848_PlaylistManager::getCurrentPlaylist,
				Audio604848_PlaylistManager::setCurrentPlaylist, R.array.Audio604848_track_files,
				R.array.Audio604848_track_titles, R.array.Audio604848_track_descriptions, R.array.Audio604848_track_types),
		new Manager("Audio604850", Audio604850_PlaylistManager.class, Audio604850_PlaylistManager.getActionPrefix(),
				Audio604850_PlaylistManager::readStatus, Audio604850_PlaylistManager::getCurrentPlaylist,
				Audio604850_PlaylistManager::setCurrentPlaylist, R.array.Audio604850_track_files,
				R.array.Audio604850_track_titles, R.array.Audio604850_track_descriptions, R.array.Audio604850_track_types),
		new Manager("Audio604852", Audio604852_PlaylistManager.class, Audio604852_PlaylistManager.getActionPrefix(),
				Audio604852_PlaylistManager::readStatus, Audio604852_PlaylistManager::getCurrentPlaylist,
				Audio604852_PlaylistManager::setCurrentPlaylist, R.array.Audio604852_track_files,
				R.array.Audio604852_track_titles, R.array.Audio604852_track_descriptions, R.array.Audio604852_track_types),
	};

	private Host host;
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Collects every broadcast in arrival order; tests read them by index and run() clears the
	 * list.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		// The managers' broadcasts carry this category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (Manager m : MANAGERS) {
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
				filter.addAction(m.prefix + "broadcast." + b);
			}
			// Every test starts with no current playlist in any manager.
			m.setCurrent.accept(null);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
	}

	/** Starts the intent the app's way and waits for the manager's broadcast; returns it. */
	private Intent run(Manager m, Intent intent, String broadcast) {
		// Clearing first means a broadcast from an earlier step cannot satisfy the wait.
		received.clear();
		host.app.startService(intent);
		return await(m, broadcast);
	}

	private Intent await(Manager m, String broadcast) {
		String action = m.prefix + "broadcast." + broadcast;
		// Waits until some received broadcast has that action, then returns the first one that
		// does.
		host.until(() -> received.stream().anyMatch(i -> i.getAction().equals(action)));
		return received.stream().filter(i -> i.getAction().equals(action)).findFirst().get();
	}

	/** The EXPAND intent the activities send: the four arrays, the file and save-after-expanding. */
	private Intent expandIntent(Manager m) {
		Intent intent = m.intent("EXPAND");
		String[] names = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
		// Array ids go under FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
		// TRACK_TYPES_RES_ID, in the order of m.arrays.
		for (int i = 0; i < 4; i++) {
			intent.putExtra(EXTRA + names[i], m.arrays[i]);
		}
		intent.putExtra(EXTRA + "FILENAME", m.file());
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private static Intent loadIntent(Manager m, String file) {
		Context context = RuntimeEnvironment.getApplication();
		// Picks the manager's own createLoadIntent; loadTellsStaleAndNotFound shows these intents
		// load a list of any age.
		return m.cls == Audio604848_PlaylistManager.class ? Audio604848_PlaylistManager.createLoadIntent(context, file)
				: m.cls == Audio604850_PlaylistManager.class ? Audio604850_PlaylistManager.createLoadIntent(context, file)
				: Audio604852_PlaylistManager.createLoadIntent(context, file);
	}

	private static Playlist fromResources(Manager m, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		// The id is screen + "/playlist_test", which the CANCEL test expects back; ownerClass is
		// Audio604852 whichever manager m is.
		builder.id = m.screen + "/playlist_test";
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		builder.ownerClass = Audio604852.class.getName();
		return builder.loadFromResources(RuntimeEnvironment.getApplication(), m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]).build();
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.getItem(i).title);
		}
		return titles;
	}

	@Test
	public void expandAddsTheM3uTracksAndSavesTheList() throws Exception {
		// Titles expected per manager: five for 604848, four without Tin Drum for 604850, four
		// without Closing Chimes for 604852.
		List<List<String>> expected = Arrays.asList(
				Arrays.asList("Intro Beat", "Tin Drum", "Bass Drop", "Night Groove", "Closing Chimes"),
				Arrays.asList("Intro Beat", "Bass Drop", "Night Groove", "Closing Chimes"),
				Arrays.asList("Intro Beat", "Tin Drum", "Bass Drop", "Night Groove"));
		for (int k = 0; k < MANAGERS.length; k++) {
			Manager m = MANAGERS[k];
			// As the activities do: an empty list with the id and owner, then EXPAND.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
			builder.id = m.screen + "/playlist_1";
			builder.ownerClass = m.screen;
			// The empty list must be set as current before EXPAND, since EXPAND with no current
			// list fails (see failuresReportTheirErrorStatus).
			m.setCurrent.accept(builder.build());

			Intent saved = run(m, expandIntent(m), "PLAYLIST_SAVED");
			// run waited for PLAYLIST_SAVED, yet the first broadcast must be PLAYLIST_EXPANDED, so
			// expanding is announced before saving.
			assertEquals(m.screen, m.prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
			assertEquals(m.screen + "/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(m.file(), saved.getStringExtra(EXTRA + "FILENAME"));
			assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
			assertTrue(new File(host.app.getFilesDir(), m.file()).exists());

			Playlist expanded = m.current.get();
			assertEquals(m.screen, expected.get(k), titles(expanded));
			assertEquals(m.screen, expanded.ownerClass);
			for (int i = 0; i < expanded.size(); i++) {
				// Every track, the .m3u's ones too, is an asset the player can open.
				AudioItem item = expanded.getItem(i);
				assertTrue(item.isAsset());
				// Opening and closing each track under audioFolder fails the test if the asset
				// does not exist.
				host.app.getAssets().open(expanded.audioFolder + "/" + item.uri).close();
			}
			if (k < 2) {
				// Only the first two managers' lists are checked for an artist: item 0 for 604848
				// and item 1 for 604850.
				assertEquals("Kaleng Crew", expanded.getItem(k == 0 ? 0 : 1).artist);
			}
		}
	}

	@Test
	public void savedListReloadsWithItsTracksAndOrder() {
		for (Manager m : MANAGERS) {
			// Every manager saves the same 604848-based list in SHUFFLE with ALL_TRACKS at index
			// 3, so the file has to keep order, modes and index.
			Playlist playlist = fromResources(MANAGERS[0], Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
			playlist.setCurrentIndex(3);
			m.setCurrent.accept(playlist);
			Intent save = m.intent("SAVE");
			save.putExtra(EXTRA + "FILENAME", m.file());
			assertEquals(m.file(), run(m, save, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
			assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));

			// Clearing the current list before LOAD means the list compared below came from the
			// file.
			m.setCurrent.accept(null);
			Intent loaded = run(m, loadIntent(m, m.file()), "PLAYLIST_LOADED");
			assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(m.file(), loaded.getStringExtra(EXTRA + "FILENAME"));
			// After a load the status is FRESH, no longer SAVED.
			assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
			Playlist reloaded = m.current.get();
			assertEquals(titles(playlist), titles(reloaded));
			assertTrue(reloaded.isSameAs(playlist) && reloaded.hasSameOrder(playlist));
			assertEquals(3, reloaded.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
			assertEquals(playlist.getItem(0).artist, reloaded.getItem(0).artist);
			assertEquals(playlist.getItem(0).uri, reloaded.getItem(0).uri);
		}
	}

	/** Rewrites the saved file's time to now + shift. */
	private void redate(Manager m, long shift) throws Exception {
		File file = new File(host.app.getFilesDir(), m.file());
		// Parses the saved JSON, replaces savedTimeMillis and writes the whole object back.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("savedTimeMillis", System.currentTimeMillis() + shift);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadTellsStaleAndNotFound() throws Exception {
		for (Manager m : MANAGERS) {
			// No file yet, so the load is answered with NOT_FOUND and the file name.
			Intent notLoaded = run(m, loadIntent(m, m.file()), "PLAYLIST_NOT_LOADED");
			assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
			assertEquals(m.file(), notLoaded.getStringExtra(EXTRA + "FILENAME"));
			assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(host.app));

			// Saved directly through PlaylistStore rather than a manager, then dated two days
			// back.
			new Playlist.PlaylistStore(fromResources(m, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(host.app, m.file());
			redate(m, -2 * DAY);
			// Without a max age a list older than a day is stale; a future date is stale too.
			Intent load = m.intent("LOAD").putExtra(EXTRA + "FILENAME", m.file());
			assertEquals(m.screen, "STALE", run(m, load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.STALE, m.status.apply(host.app));
			assertNull(m.current.get());
			redate(m, DAY);
			// A date one day ahead is also STALE.
			assertEquals("STALE", run(m, load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			// The activities' max age 0 loads it whatever its age.
			run(m, loadIntent(m, m.file()), "PLAYLIST_LOADED");
			assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
			// Audio604850 asks with a one-day limit: a list saved an hour ago is fresh.
			redate(m, -DAY / 24);
			// putExtra adds MAX_AGE_MILLISECS to the same LOAD intent: a one-day limit against a
			// list dated an hour back loads it.
			run(m, load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_LOADED");
		}
	}

	@Test
	public void failuresReportTheirErrorStatus() throws Exception {
		for (Manager m : MANAGERS) {
			// LOAD with no FILENAME extra is answered by the ERROR broadcast with ERROR_LOADING.
			Intent error = run(m, m.intent("LOAD"), "ERROR");
			assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));

			try (FileOutputStream out = host.app.openFileOutput(m.file(), Context.MODE_PRIVATE)) {
				// Truncated JSON: the file exists but cannot be parsed, which comes back as
				// PLAYLIST_NOT_LOADED with ERROR_LOADING rather than as ERROR.
				out.write("{\"id\": \"broken".getBytes(StandardCharsets.UTF_8));
			}
			Intent notLoaded = run(m, loadIntent(m, m.file()), "PLAYLIST_NOT_LOADED");
			assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));
			assertNull(m.current.get());

			// EXPAND and SAVE with no current playlist.
			assertEquals("ERROR_EXPANDING", run(m, expandIntent(m), "ERROR").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(host.app));
			Intent save = m.intent("SAVE").putExtra(EXTRA + "FILENAME", m.file());
			error = run(m, save, "ERROR");
			assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
			// The SAVE error carries the file name it was asked to write.
			assertEquals(m.file(), error.getStringExtra(EXTRA + "FILENAME"));
			assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(host.app));
		}
	}

	@Test
	public void cancelEndsTheJobsInHand() {
		for (Manager m : MANAGERS) {
			// Creates the service first, so its IntentService worker thread and looper exist to be
			// found below.
			host.service(m.cls);
			Looper worker = ShadowLooper.getAllLoopers().stream()
					.filter(l -> l.getThread().getName().equals("IntentService[" + m.cls.getSimpleName() + "]")).findFirst().get();
			Playlist playlist = fromResources(m, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
			m.setCurrent.accept(playlist);
			// The worker is held so that CANCEL comes while LOAD and EXPAND are in hand.
			shadowOf(worker).pause();
			received.clear();
			host.app.startService(loadIntent(m, m.file()));
			host.app.startService(expandIntent(m));
			host.app.startService(m.intent("CANCEL"));
			// Runs while the worker is still held, before unPause.
			host.pump();
			shadowOf(worker).unPause();
			// Exactly two broadcasts: ERROR with CANCELLED_LOADING and the file name, then ERROR
			// with CANCELLED_EXPANDING and the playlist id.
			host.until(() -> received.size() == 2);
			assertEquals(m.prefix + "broadcast.ERROR", received.get(0).getAction());
			assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(m.file(), received.get(0).getStringExtra(EXTRA + "FILENAME"));
			assertEquals(m.prefix + "broadcast.ERROR", received.get(1).getAction());
			assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
			assertEquals(m.screen + "/playlist_test", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
			// The current list is left equal to the one set before EXPAND.
			assertTrue(playlist.isEqualTo(m.current.get()));
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Manager m = MANAGERS[2];
		Playlist off = fromResources(m, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// On a new list a MANUAL next gives 0, and previous from 0 with OFF gives -1.
		assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(-1, off.previous());
		off.setCurrentIndex(3);
		assertEquals(2, off.previous());
		// From 2 (after previous), COMPLETED goes to 3; at the last track it returns -1 and the
		// index stays at 3.
		assertEquals(3, off.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, off.getCurrentIndex());

		Playlist all = fromResources(m, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(3);
		// ALL_TRACKS wraps 3 to 0, and previous from 0 wraps back to 3.
		assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, all.previous());

		Playlist one = fromResources(m, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK replays 1 when a track completes, but a MANUAL next still moves on to 2.
		assertEquals(1, one.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, one.previous());
	}

	@Test
	public void shuffleVisitsEveryTrackOnce() {
		Manager m = MANAGERS[2];
		for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS }) {
			Playlist playlist = fromResources(m, Playlist.ShuffleMode.SEQUENTIAL, repeat);
			// Index 2 is current before shuffling, so the round starts there: visited begins with
			// 2, and three COMPLETED steps must give the other three indices.
			playlist.setCurrentIndex(2);
			playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			playlist.shuffle();
			List<Integer> visited = new ArrayList<>(Arrays.asList(2));
			for (int i = 1; i < playlist.size(); i++) {
				visited.add(playlist.next(Playlist.AdvanceReason.COMPLETED));
			}
			assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(visited));
			assertEquals(visited.get(3), Integer.valueOf(playlist.getCurrentIndex()));
			// At the end OFF stops; ALL_TRACKS starts the same round again.
			assertEquals(repeat == Playlist.RepeatMode.OFF ? -1 : 2, playlist.next(Playlist.AdvanceReason.COMPLETED));
			// With OFF, the -1 left the index on visited.get(3), so previous gives visited.get(2);
			// with ALL_TRACKS, next moved to 2 and previous goes back to visited.get(3).
			assertEquals(repeat == Playlist.RepeatMode.OFF ? (int) visited.get(2) : (int) visited.get(3), playlist.previous());
		}
	}
}
