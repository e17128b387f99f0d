/*
 * Opens each of the three screens, long-presses a row, picks Track info from the context menu the
 * row builds, and checks the dialog that follows. A local HTTP server answers /7.html with the
 * text in page and counts every request in hits; handPlaylist gives a screen a list holding a
 * stream on that server and an asset that cannot be opened. mainPath first checks the screen's own
 * first track and its tags, then the stream track, whose dialog shows figures taken from page.
 * tearDown stops the server and clears the lists the three managers keep in statics.
 */
package com.telderen.djbukankalengkalengoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Long-press, Track info on each screen, through its own helper classes. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins its lines with the platform separator, so the expected texts are built with
	 * it too.
	 */
	private static final String LN = System.lineSeparator();

	private HttpServer server;
	/**
	 * Requests to /7.html seen by the server thread; tests reset it to zero before counting the
	 * fetches one step causes.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Volatile because the server's handler thread reads it while the test thread may replace it.
	 * With this default, mainPath expects "Listeners: 12 (9 unique)", "Peak listeners: 30",
	 * "Maximum listeners: 100", "Bitrate: 128 kbps" and the song "Some Artist - Some Song" under
	 * the title.
	 */
	private volatile String page = "<html><body>12,1,30,100,9,128,Some Artist - Some Song</body></html>";
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; handPlaylist reads it back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The length passed is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The managers keep their list in a static; later tests start from none.
		Audio604848_PlaylistManager.setCurrentPlaylist(null);
		Audio604850_PlaylistManager.setCurrentPlaylist(null);
		Audio604852_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void audio604848ShowsTagsAndStreamStats() {
		// The party mix .m3u expands into Intro Beat first.
		mainPath(Audio604848.class, "Intro Beat", "From the party mix playlist");
	}

	@Test
	public void audio604850ShowsTagsAndStreamStats() {
		mainPath(Audio604850.class, "Intro Beat", "Plucked bass notes to open the set");
	}

	@Test
	public void audio604852ShowsTagsAndStreamStats() {
		mainPath(Audio604852.class, "Intro Beat", "Plucked bass notes to open the set");
	}

	/** A page that is not a stats page is not fetched again; an asset that can't be opened says so. */
	@Test
	public void badStatsPageAndMissingAssetOnEachScreen() {
		// A body without the comma-separated figures, so no stats line is shown.
		page = "<html><body>Nothing to see here</body></html>";
		for (Class<? extends Activity> cls : new Class[] { Audio604848.class, Audio604850.class, Audio604852.class }) {
			Activity activity = host.launch(cls).get();
			handPlaylist(activity);
			// Cleared after handPlaylist so only the Track info fetches below are counted.
			hits.set(0);
			// Opened twice: the second opening must not fetch again, so hits stays at 1 both
			// times.
			for (int i = 0; i < 2; i++) {
				trackInfo(activity, 0);
				Dialog info = awaitInfoDialog();
				assertEquals(cls.getSimpleName(), "Radio Test", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				assertEquals("Live radio", text(info, R.id.description_text));
				assertEquals(cls.getSimpleName() + " fetches once", 1, hits.get());
				ok(info);
			}

			// Row 1 is the asset that cannot be opened: a progress dialog shows, then after
			// settling it is gone and a toast explains.
			trackInfo(activity, 1);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			host.settle();
			assertFalse(cls.getSimpleName(), progress.isShowing());
			assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Turned while an asset's tags are read and its list loads again, Audio604850 says it can't get them. */
	@Test
	public void audio604850RecreatedWhileReadingAnAsset() {
		ActivityController<Audio604850> controller = host.launch(Audio604850.class);
		trackInfo(controller.get(), 0);
		// Recreated while the tags of the first track are still being read.
		controller.recreate();
		// Android shows the managed progress dialog again as it restores the screen; Robolectric leaves that to the test.
		controller.get().showDialog(3);
		host.settle();
		assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	private void mainPath(Class<? extends Activity> cls, String title, String description) {
		Activity activity = host.launch(cls).get();
		trackInfo(activity, 0);
		Dialog info = awaitInfoDialog();
		assertEquals(title, text(info, R.id.title_text));
		assertEquals("Kaleng Crew", text(info, R.id.artist_text));
		assertEquals("Offline Party Samples", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals(description, text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		ok(info);

		// From here row 0 is the stream, whose dialog puts the page's song under the title, hides
		// the artist and shows the server figures.
		handPlaylist(activity);
		trackInfo(activity, 0);
		info = awaitInfoDialog();
		assertEquals("Radio Test" + LN + LN + "Some Artist - Some Song", text(info, R.id.title_text));
		assertEquals("Status: online" + LN + "Listeners: 12 (9 unique)" + LN + "Peak listeners: 30" + LN
				+ "Maximum listeners: 100" + LN + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// One fetch of the stats page for one opening of the stream's info.
		assertEquals(1, hits.get());
	}

	/** Hands the screen a list of a live stream on the test server and a missing asset, as its manager does. */
	private void handPlaylist(Activity activity) {
		String screen = activity.getClass().getSimpleName();
		// The list id is the screen's simple name followed by "/test".
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity, screen + "/test", "Test");
		builder.ownerClass = activity.getClass().getName();
		// The arrays are parallel: index 0 of each describes the stream on the test server, index
		// 1 the asset "missing.mp3".
		builder.addTracks(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "missing.mp3" },
				new String[] { "Radio Test", "Missing" }, new String[] { "Live radio", "Gone" },
				new String[] { "stream", "asset" });
		Playlist playlist = builder.build();
		// Picks the manager belonging to the screen; any other activity falls through to
		// Audio604852's.
		if (activity instanceof Audio604848) {
			Audio604848_PlaylistManager.setCurrentPlaylist(playlist);
		} else if (activity instanceof Audio604850) {
			Audio604850_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Audio604852_PlaylistManager.setCurrentPlaylist(playlist);
		}
		// The action is built from the package, the screen's simple name and the PLAYLIST_LOADED
		// suffix, so each screen hears only its own manager's event.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
				"com.telderen.djbukankalengkalengoffline." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		// Lets the screen handle the broadcast and rebuild its rows before a row is pressed.
		host.settle();
	}

	/** Long-press on a row, then Track info from the context menu the row builds. */
	private void trackInfo(Activity activity, int row) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Waits for the list (a playlist manager may still be expanding it) and its layout frame.
		host.until(() -> {
			// Each poll lets 20 ms of main-looper time pass so posted layout work runs and the
			// row's view holder can appear.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return recycler.findViewHolderForAdapterPosition(row) != null;
		});
		View itemView = recycler.findViewHolderForAdapterPosition(row).itemView;
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The row's own context-menu listener fills the menu, as a long-press would.
		itemView.createContextMenu(menu);
		String label = activity.getString(R.string.audio_context_menu_track_info);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals compares the String against the item's CharSequence title by content.
			if (label.contentEquals(item.getTitle())) {
				// The selection goes straight to the activity, as the framework does when a
				// context menu item is picked.
				activity.onContextItemSelected(item);
				return;
			}
		}
		fail("no Track info item");
	}

	/**
	 * Waits for a showing dialog that has a title_text view, which tells the info dialog apart
	 * from the progress dialog shown first.
	 */
	private Dialog awaitInfoDialog() {
		host.until(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field fails here rather than returning text the user never sees.
		assertTrue(view.getVisibility() == View.VISIBLE);
		return view.getText().toString();
	}

	private void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}
