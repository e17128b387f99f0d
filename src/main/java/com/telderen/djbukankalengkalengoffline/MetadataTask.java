/*
 * Reads the artist, album and year tags of one track on a worker thread and passes them, or null
 * when reading fails, to the listener on the main thread.
 */
package com.telderen.djbukankalengkalengoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote (http/https) file with MediaMetadataRetriever.
 * Execute it with the file's path or URL.
 */
final class MetadataTask extends InfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	MetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		String path = paths[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path.startsWith("http://") || path.startsWith("https://")) {
				// Remote URLs go through the overload that takes request headers, here an empty
				// map.
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			return new TrackInfo(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// A source that cannot be opened or read ends as null rather than a crash.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Released anyway.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Runs on the main thread; info may be null, so listeners must handle that case.
		listener.onInfo(info);
	}
}
