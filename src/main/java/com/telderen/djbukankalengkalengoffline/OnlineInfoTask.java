package com.telderen.djbukankalengkalengoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics of a live stream from its Shoutcast server's 7.html page. Execute it with
 * the stream URL.
 */
final class OnlineInfoTask extends InfoTask<String, StreamInfo> {

	/** Receives the outcome on the main thread. */
	interface Listener {

		/** Always called last: the statistics, or StreamInfo.empty() when there are none. */
		void onInfoReceived(StreamInfo info);

		/**
		 * Called before onInfoReceived when the stream's 7.html page could not be used.
		 *
		 * @param streamUrl the stream URL whose 7.html page is bad (the activities remember it so
		 *        as not to ask again)
		 * @param responseCode -1 when the page is not a statistics page, -3 when the request failed
		 */
		void onHtmlReceived(String streamUrl, int responseCode);
	}

	/** Shoutcast sends 7.html only to browsers; other clients get the stream itself. */
	private static final String USER_AGENT = "Mozilla/5.0";
	private static final int TIMEOUT_MILLIS = 15000;
	/** A statistics page is a few hundred bytes; anything longer is not one. */
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	/**
	 * DOTALL lets the body span lines. The greedy group runs up to the last </body>.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;
	private String streamUrl;
	/**
	 * 0 means the page was usable. It is written in doInBackground and read in onPostExecute,
	 * which AsyncTask runs afterwards on the main thread.
	 */
	private int badPageCode;

	OnlineInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		streamUrl = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUrl);
			// Keeps the stream's scheme, host and port and drops its path. getPort() is -1 when
			// the URL names no port, which keeps the scheme's default.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			StreamInfo info = parse(read(connection.getInputStream()));
			if (info == null) {
				// The page was read but is not a statistics page. Connection errors and error
				// responses throw instead and give -3.
				badPageCode = -1;
			}
			return info;
		} catch (Exception e) {
			badPageCode = -3;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// On the main thread, the bad-page report always comes before the info.
		if (badPageCode != 0) {
			listener.onHtmlReceived(streamUrl, badPageCode);
		}
		listener.onInfoReceived(info != null ? info : StreamInfo.empty());
	}

	/** Reads at most MAX_PAGE_BYTES + 1 bytes, so an endless stream does not hang the task. */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The size is checked before each read, so reading stops once more than MAX_PAGE_BYTES
			// are held. The last read can add up to 4096 bytes.
			while (out.size() <= MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Exactly MAX_PAGE_BYTES bytes still count as a page. One byte more gives null.
			return out.size() > MAX_PAGE_BYTES ? null : out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Parses {@code <body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,
	 * bitrate,songTitle</body>}; the song title may hold commas. Returns null for any other page.
	 */
	private static StreamInfo parse(String html) {
		if (html == null) {
			return null;
		}
		Matcher body = BODY.matcher(html);
		if (!body.find()) {
			return null;
		}
		// The limit of 7 keeps commas in the title: "1,1,5,100,3,128,A, B" gives the title "A, B".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Spaces around a number are allowed. One non-number rejects the whole page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// Decodes HTML entities in the title.
		String songTitle = Html.fromHtml(fields[6]).toString().trim();
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], songTitle);
	}
}
