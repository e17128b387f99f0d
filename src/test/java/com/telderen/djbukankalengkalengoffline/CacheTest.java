/*
 * Tests the download cache through the row menus while an in-process HttpServer plays the remote
 * host. setUp starts the server on a free port, saves a four-track playlist pointing at it and
 * launches the activity. Each test picks a menu group by id, then waits on Host.until or
 * Host.settle, which run started services and the main looper until the cache state changes. serve
 * records every request in hits and accepts, and the release latch holds slow.mp3 open until a
 * test or tearDown counts it down. tearDown also stops the server and clears the static cache-map
 * registry so no state leaks between tests.
 */
package com.telderen.djbukankalengkalengoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache reached from Audio604850's long-press menu, for remote tracks a
 * local server serves. Rows: 0 a.mp3, 1 slow.mp3 (held until released), 2 page.mp3 (text/html),
 * 3 missing.mp3 (404).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * File that holds Audio604850's cache map; tests read it back and clear its registry entry.
	 */
	private static final String CACHE_FILE = "Audio604850_cache.dat";
	/**
	 * Menu group ids of the cache actions; groups 14 to 18, used further down, are playback
	 * actions compared only by number.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11, SAVE = 12, CANCEL = 13, DELETE = 19;

	/**
	 * Body served for ordinary tracks, filled in setUp with i cast to byte (256 wraps to 0), so a
	 * cached copy can be compared byte for byte.
	 */
	private final byte[] audio = new byte[5000];
	/**
	 * Request count per path, updated from server pool threads; the cancel test reads it to prove
	 * a.mp3 was never fetched.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	/**
	 * Accept header of each request in arrival order, appended from pool threads.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	/**
	 * One-shot gate for slow.mp3 replies; once counted down, every later await returns at once.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * A cached pool, so a handler parked on slow.mp3 does not hold up the replies for other paths.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private Host host;
	private ActivityController<Audio604850> controller;
	private Audio604850 activity;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
		// Port 0 lets the system pick a free port; backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(pool);
		server.start();
		// Built from the port actually bound, so track URIs reach this server.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// A list saved by an earlier session, which the playlist manager loads at launch.
		host = new Host();
		// Track URIs come from uri(row), so playlist rows 0 to 3 line up with the row indexes the
		// tests pass.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app, "Audio604850/playlist_1044459_911592_604850", "DJ Set");
		builder.ownerClass = Audio604850.class.getName();
		builder.addTracks(new String[] { uri(0), uri(1), uri(2), uri(3) }, new String[] { "A", "Slow", "Page", "Missing" },
				new String[] { "", "", "", "" }, new String[] { "file", "file", "file", "file" });
		new Playlist.PlaylistStore(builder.build()).save(host.app, "Audio604850_playlist.json");
		launch();
	}

	@After
	public void tearDown() {
		// Release before stopping so a handler still waiting on slow.mp3 returns; shutdownNow then
		// interrupts whatever still runs.
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
		// the registry is process-wide: leave no map to the next test
		for (String name : new String[] { CACHE_FILE, "Audio604852_cache.dat", "audio_cache.dat" }) {
			// Includes Audio604852's file, which firstCacheFileKeepsWhatWasQueuedBefore and the
			// other-screen test make the service switch to.
			AudioCacheService.registerCacheMap(name, null);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Counted before the reply is chosen, so failing and held requests show up too.
		hits.merge(path, 1, Integer::sum);
		accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
		byte[] body = audio;
		int code = 200;
		String type = "audio/mpeg";
		if (path.endsWith("slow.mp3")) {
			try {
				// The ten-second bound keeps a handler from hanging for good if a test never
				// releases; after a timeout the full body is still sent.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set by shutdownNow.
				Thread.currentThread().interrupt();
			}
		} else if (path.endsWith("page.mp3")) {
			// Status stays 200 here, so the cache must reject this reply by its content type
			// alone.
			body = "<html><body>Please sign in</body></html>".getBytes("UTF-8");
			type = "text/html; charset=utf-8";
		} else if (path.endsWith("missing.mp3")) {
			body = "gone".getBytes("UTF-8");
			code = 404;
			type = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		// Passing the body length sends a fixed Content-Length.
		exchange.sendResponseHeaders(code, body.length);
		// Closing the body stream completes the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String uri(int row) {
		// Maps rows 0 to 3 to file names; any other index throws ArrayIndexOutOfBoundsException.
		return base + new String[] { "a.mp3", "slow.mp3", "page.mp3", "missing.mp3" }[row];
	}

	private void launch() {
		controller = host.launch(Audio604850.class);
		activity = controller.get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Waits for all four saved tracks, so every row position the tests use has a view holder.
		host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
	}

	private AudioCacheService cache() {
		// Host creates each service class once, so this is the same instance the app binds.
		return host.service(AudioCacheService.class);
	}

	private CacheItem.CacheState state(int row) {
		return cache().getCacheItem(uri(row)).state;
	}

	/** The row's long-press menu, as the row's context-menu listener fills it. */
	private ContextMenuBuilder menu(int row) {
		// Lets pending broadcasts and service work reach the row views before the menu is built.
		host.settle();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Runs the row's context-menu listener on a fresh builder, as a long press would.
		recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	/** The cache groups (11-13, 19) the row's menu offers. */
	private int[] cacheGroups(int row) {
		return groups(row, true);
	}

	/** The groups from 11 up the row's menu offers: all of them, or only the cache's. */
	private int[] groups(int row, boolean cacheOnly) {
		ContextMenuBuilder menu = menu(row);
		TreeSet<Integer> groups = new TreeSet<>();
		for (int i = 0; i < menu.size(); i++) {
			int group = menu.getItem(i).getGroupId();
			// With cacheOnly, groups 11, 12, 16, 17 and 18 reduce to 11 and 12; the TreeSet drops
			// duplicates and sorts, so results compare with assertArrayEquals whatever the menu
			// order.
			if (group >= 11 && (!cacheOnly || group <= 13 || group == 19)) groups.add(group);
		}
		return groups.stream().mapToInt(Integer::intValue).toArray();
	}

	private void pick(int row, int group) {
		ContextMenuBuilder menu = menu(row);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				// The activity must report the item as handled; pump then runs any service intent
				// the choice started.
				assertTrue(activity.onContextItemSelected(item));
				host.pump();
				return;
			}
		}
		throw new AssertionError("row " + row + " offers no group " + group);
	}

	private boolean playing(AudioService player, int row) {
		AudioItem item = player.getCurrentItem();
		return item != null && item.uri.equals(uri(row)) && player.getPlaybackState() == AudioService.PlaybackState.Playing;
	}

	private File cachedFile(int row) {
		// Asks the cache for the path it uses, so the file can be checked whether or not it
		// exists.
		return new File(cache().getCachePath(uri(row)));
	}

	private List<Intent> record(String action) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// An intent that carries categories matches only a filter that lists each of them, so
		// CATEGORY_DEFAULT is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Filled on the main thread as the looper delivers, so tests poll it through host.until.
		return received;
	}

	@Test
	public void saveForLaterDownloadsIntoTheCache() throws IOException {
		assertArrayEquals(new int[] { DOWNLOAD_AND_PLAY, SAVE }, cacheGroups(0));
		pick(0, SAVE);
		host.until(() -> cache().isCached(uri(0)));

		assertEquals(CacheItem.CacheState.DOWNLOADED, state(0));
		assertArrayEquals(audio, Files.readAllBytes(cachedFile(0).toPath()));
		assertEquals("audio/*", accepts.get(0));
		assertArrayEquals(new int[] { DELETE }, cacheGroups(0));
		// asked again for a track it holds, the cache starts nothing and takes its notification down
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A repeat request for a held track still reports true.
		assertTrue(cache().queueDownload(uri(0)));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	/** A download queued before any screen chose its cache file stays in the map that the first choice makes. */
	@Test
	public void firstCacheFileKeepsWhatWasQueuedBefore() {
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// Built outside Host, so no screen has chosen a cache file for it yet.
		assertTrue(fresh.queueDownload(uri(0)));
		fresh.switchCache("Audio604852_cache.dat");
		assertEquals(CacheItem.CacheState.QUEUED, fresh.getCacheItem(uri(0)).state);
	}

	@Test
	public void downloadAndPlayPlaysOnceDownloaded() {
		AudioService player = host.service(AudioService.class);
		// the launch plays row 0, which isn't cached, from its URL
		host.until(() -> playing(player, 0));
		assertEquals(DataSource.toDataSource(uri(0)), dataSource(player));
		assertTrue(player.isStreaming());
		pick(1, DOWNLOAD_AND_PLAY);
		// slow.mp3 is held at the server, so the download stays in progress.
		host.until(() -> state(1) == CacheItem.CacheState.DOWNLOADING);
		host.settle();
		assertFalse(playing(player, 1));

		release.countDown();
		host.until(() -> playing(player, 1));
		assertTrue(cache().isCached(uri(1)));
		assertTrue(cachedFile(1).exists());
		// Once downloaded, the player's data source moves from the URL to the cached file.
		assertEquals(DataSource.toDataSource(cachedFile(1).getPath()), dataSource(player));
		assertFalse(player.isStreaming());
	}

	private static DataSource dataSource(AudioService player) {
		// Reads AudioService's private player field by name; renaming that field breaks this
		// helper.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).getDataSource();
	}

	@Test
	public void cancelStopsAQueuedDownload() {
		pick(1, SAVE);
		host.until(() -> state(1) == CacheItem.CacheState.DOWNLOADING);
		pick(0, SAVE);
		// Row 1 is held at the server, so row 0 waits queued behind it.
		assertEquals(CacheItem.CacheState.QUEUED, state(0));
		assertArrayEquals(new int[] { CANCEL }, cacheGroups(0));
		assertArrayEquals(new int[] { CANCEL }, cacheGroups(1));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		pick(0, CANCEL);
		release.countDown();
		host.until(() -> cache().isCached(uri(1)) && state(0) == CacheItem.CacheState.CANCELLED);
		host.settle();
		assertFalse(cache().isCached(uri(0)));
		assertFalse(cachedFile(0).exists());
		// No request for a.mp3 means the cancelled download never reached the server.
		assertEquals(null, hits.get("/a.mp3"));
		assertArrayEquals(new int[] { DOWNLOAD_AND_PLAY, SAVE }, cacheGroups(0));
		// both downloads are over, so the download notification is gone
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deleteRemovesTheFileAndTheMark() {
		pick(0, SAVE);
		host.until(() -> cache().isCached(uri(0)));
		File file = cachedFile(0);
		assertTrue(file.exists());

		List<Intent> deleted = record("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.DELETED");
		pick(0, DELETE);
		host.until(() -> !deleted.isEmpty());
		assertFalse(file.exists());
		assertFalse(cache().isCached(uri(0)));
		assertArrayEquals(new int[] { DOWNLOAD_AND_PLAY, SAVE }, cacheGroups(0));
	}

	@Test
	public void cacheMapSurvivesTheServiceRestart() {
		pick(0, SAVE);
		host.until(() -> cache().isCached(uri(0)));
		File mapFile = host.app.getFileStreamPath(CACHE_FILE);
		// The map file may appear after isCached turns true, so this waits for it.
		host.until(() -> mapFile.exists());

		// The app goes away: activity, cache service and the process-wide registry.
		controller.pause().stop().destroy();
		AudioCacheService old = cache();
		host.services.get(AudioCacheService.class).destroy();
		host.settle();
		// Clearing the registry makes the new service read the map back from the file.
		AudioCacheService.registerCacheMap(CACHE_FILE, null);

		host = new Host();
		launch();
		host.until(() -> cache().isCached(uri(0)));
		// Identity check shows a new service instance answered.
		assertTrue(cache() != old);
		assertArrayEquals(new int[] { DELETE }, cacheGroups(0));
	}

	@Test
	public void menuOffersTheGroupsOfTheRowsPlaybackState() {
		AudioService player = host.service(AudioService.class);
		// the launch plays row 0
		host.until(() -> player.getPlaybackState() == AudioService.PlaybackState.Playing);
		// While row 0 plays, groups 16 to 18 are Pause, Stop and Rewind, as the titles below show.
		assertArrayEquals(new int[] { DOWNLOAD_AND_PLAY, SAVE, 16, 17, 18 }, groups(0, false));
		// each with its own words
		ContextMenuBuilder menu = menu(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() >= 11) titles.add(menu.getItem(i).getTitle().toString());
		}
		assertEquals(List.of("Download and play", "Save for later", "Pause", "Stop", "Rewind"), titles);
		assertArrayEquals(new int[] { DOWNLOAD_AND_PLAY, SAVE, 15 }, groups(3, false));

		pick(0, 16);
		host.until(() -> player.getPlaybackState() == AudioService.PlaybackState.Paused);
		// Once paused, group 14 takes the place of 16.
		assertArrayEquals(new int[] { DOWNLOAD_AND_PLAY, SAVE, 14, 17, 18 }, groups(0, false));
	}

	@Test
	public void aDownloadEndingUnderAnotherScreenIsRecordedInItsCacheFile() throws Exception {
		pick(1, SAVE);
		host.until(() -> state(1) == CacheItem.CacheState.DOWNLOADING);
		// the user goes to another screen, which switches the cache service to its own map
		controller.pause().stop();
		ActivityController<Audio604852> other = host.launch(Audio604852.class);
		host.settle();
		List<Intent> downloaded = record("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.DOWNLOADED");
		release.countDown();
		host.until(() -> !downloaded.isEmpty());
		// The live service now holds Audio604852's map, which lacks the track, while Audio604850's
		// file records it.
		assertFalse(cache().isCached(uri(1)));
		assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath(CACHE_FILE)).isCached(uri(1)));

		// and comes back
		other.pause().stop();
		controller.restart().resume();
		// Coming back switches the service to the first screen's map again.
		assertArrayEquals(new int[] { DELETE }, cacheGroups(1));
	}

	@Test
	public void refusesAnHtmlReplyAndA404() {
		List<Intent> errors = record("com.telderen.djbukankalengkalengoffline.AudioCache.broadcast.ERROR");
		pick(2, SAVE);
		host.until(() -> state(2) == CacheItem.CacheState.ERROR);
		pick(3, SAVE);
		host.until(() -> state(3) == CacheItem.CacheState.ERROR);
		host.settle();

		assertFalse(cache().isCached(uri(2)));
		assertFalse(cachedFile(2).exists());
		assertFalse(cache().isCached(uri(3)));
		assertFalse(cachedFile(3).exists());
		String messages = "";
		for (Intent error : errors) {
			messages += error.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILE") + "\n";
		}
		// The FILE extra must name the URI and the refused content type or status.
		assertTrue(messages, messages.contains(uri(2)) && messages.contains("text/html"));
		assertTrue(messages, messages.contains(uri(3)) && messages.contains("404"));
		// the user can try again
		assertArrayEquals(new int[] { DOWNLOAD_AND_PLAY, SAVE }, cacheGroups(2));
	}
}
