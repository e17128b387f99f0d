package com.telderen.djbukankalengkalengoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current index and the modes that decide which track comes next. The
 * items keep their list order; SHUFFLE plays them in a shuffled order kept beside them.
 */
public class Playlist {

    /**
     * The enum names are saved to JSON and read back with valueOf, so renaming a constant makes
     * saved playlists fail to load.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL), or the current track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id, name, description, category, author, artwork;
    public final PlaylistSource source;
    /** Class name of the activity that shows this playlist (the notification opens it). */
    public final String ownerClass;
    /**
     * Assets folder of the asset tracks: the part of the id before its last '/' (id
     * "Audio604850/playlist_1" gives "Audio604850"), "" for an id without one.
     */
    public final String audioFolder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Item indexes in shuffled play order. */
    private int[] order;
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        category = builder.category;
        author = builder.author;
        artwork = builder.artwork;
        source = builder.source;
        ownerClass = builder.ownerClass;
        audioFolder = folderOf(id);
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // This copy stops later changes to the builder's list from reaching the playlist.
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
        // A restored index outside the list means there is no current item.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : -1;
        // A saved order is used only when it matches the item count. Otherwise the identity order
        // is used.
        if (builder.order != null && builder.order.length == items.size()) {
            order = builder.order;
        } else {
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // currentIndex is already set, so shuffle can put the current item first.
            if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
        }
    }

    private static String folderOf(String id) {
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        // slash > 0 also gives "" for an id like "/x". "a/b/c" gives "a/b".
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    /** True when an entry of the track arrays is a playlist file that addTracks expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId), files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // entry() gives a null type when the types array is shorter than files.
            if (AudioItem.Type.of(entry(types, i), files[i]) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    /**
     * Called before a newly loaded list replaces the service's one. The comparisons of a merge
     * read only the two lists, so there is nothing shared to prepare.
     */
    public static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** The current item's index, -1 when none is. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any value is accepted. An invalid one reads as no current item.
        currentIndex = index;
    }

    /** The item at index, null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Index of the first item that is the same track, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no item.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index, or returns -1 and stays at the end of the
     * list. A completed track plays again under ONE_TRACK; ALL_TRACKS wraps to the first track.
     * SHUFFLE follows the shuffled order.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        // Only a completed track repeats under ONE_TRACK. A MANUAL advance moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current item, positionOf gives -1, so play starts at position 0. Example:
        // SEQUENTIAL with 3 items and current 2 gives position 3, which is -1 unless ALL_TRACKS
        // wraps it to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // The current index stays unchanged when there is no wrap.
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        currentIndex = itemAt(position);
        return currentIndex;
    }

    /** Moves to the previous track like next(MANUAL) does, backwards. */
    public int previous() {
        if (items.isEmpty()) return -1;
        // With no current item, this goes to the last track under ALL_TRACKS and otherwise gives
        // -1. ONE_TRACK does not apply here.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : -1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return currentIndex;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) return i;
        }
        return -1;
    }

    private int itemAt(int position) {
        // This relies on order having one entry per item, which the constructor ensures.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** Draws a new shuffled order that starts with the current item, which stays current. */
    public void shuffle() {
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) shuffled[i] = i;
        Random random = new Random();
        // Fisher–Yates: every order is equally likely.
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1), swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // Moving the current item to the front makes next() go on to order[1]. With no current
        // item (-1), nothing moves.
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == currentIndex) {
                shuffled[i] = shuffled[0];
                shuffled[0] = currentIndex;
                break;
            }
        }
        order = shuffled;
    }

    /** True when the other list holds the same tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) return false;
        // Compares the play order whatever the shuffle mode is. Both orders have one entry per
        // item.
        for (int i = 0; i < order.length; i++) {
            if (!AudioItem.areEqual(items.get(order[i]), other.items.get(other.order[i]))) return false;
        }
        return true;
    }

    /** The same list: same id and the same tracks, in any order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || other.items.size() != items.size() ||
            !(id == null ? other.id == null : id.equals(other.id))) return false;
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) return false;
        }
        return true;
    }

    /** The same object. */
    public boolean isEqualTo(Object other) {
        // Reference identity only, not equals().
        return this == other;
    }

    private static String entry(String[] values, int index) {
        // A null or short array gives null, not an exception.
        return (values != null && index < values.length) ? values[index] : null;
    }

    /**
     * Builds a playlist from the track arrays. addTracks may run on a worker thread while another
     * thread calls cancel() or asks for the state.
     */
    public static class PlaylistBuilder {
        /**
         * newUpdater needs a volatile field named "state" of this type. Renaming it fails when the
         * class initialises.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistBuilder, PlaylistStore.CancelState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistBuilder.class, PlaylistStore.CancelState.class, "state");

        public String id, name, description, category, author, artwork, ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * cancel() writes this from another thread. Being volatile makes the worker's loop see it.
         */
        private volatile PlaylistStore.CancelState state = PlaylistStore.CancelState.PENDING;
        private boolean failed;
        /** Restored by PlaylistStore. */
        private int currentIndex = -1;
        private int[] order;

        /** The context reads the assets of playlist files. */
        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(Context context, String id, String name) {
            this(context);
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistStore.CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.CancelState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistStore.CancelState.CANCELLED;
        }

        /** Adds the tracks of the four string arrays (files, titles, descriptions, track types). */
        public PlaylistBuilder loadFromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per file; a playlist-file entry adds the tracks it lists instead. A
         * playlist file that can't be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING. An earlier cancel stays CANCELLED, and the loop then
            // adds nothing.
            STATE.compareAndSet(this, PlaylistStore.CancelState.PENDING, PlaylistStore.CancelState.RUNNING);
            // Cancellation is checked before each entry. Tracks already added stay, and build()
            // still returns them.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.of(entry(types, i), files[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        addPlaylistFile(files[i], entry(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The remaining entries are still added, but build() returns null.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(entry(titles, i), null, null, null, files[i], entry(descriptions, i), type));
                }
            }
            // A cancel during the loop stays CANCELLED, because this compare fails.
            STATE.compareAndSet(this, PlaylistStore.CancelState.RUNNING, PlaylistStore.CancelState.FINISHED);
            return this;
        }

        /**
         * Reads an .m3u from an http(s) URL or from the assets under the audio folder: one entry a
         * line, '#' lines are comments, "#EXTINF:seconds,Artist - Title" names the next entry.
         * Relative entries resolve against the playlist file's location.
         */
        private void addPlaylistFile(String file, String description) throws IOException {
            HttpURLConnection connection = null;
            InputStream input;
            URL base = null;
            String folder = "";
            // "://" marks a URL. Anything else is an asset path.
            if (file.contains("://")) {
                base = new URL(file);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Disconnects here because the try whose finally cleans up has not been
                    // entered yet.
                    connection.disconnect();
                    throw new IOException("HTTP " + responseCode + " for " + file);
                }
                input = connection.getInputStream();
            } else {
                String audioFolder = folderOf(id);
                // With id "Audio604850/playlist_1", the file "lists/a.m3u" opens
                // "Audio604850/lists/a.m3u".
                input = context.getAssets().open(audioFolder.length() > 0 ? audioFolder + "/" + file : file);
                // "lists/a.m3u" gives "lists/". A file without '/' gives "".
                folder = file.substring(0, file.lastIndexOf('/') + 1);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String line, info = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // Drops a UTF-8 byte order mark, which would otherwise hide "#EXTINF" on the
                    // first line.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Keeps the text after the first comma: "#EXTINF:123,Artist - Title" gives
                        // "Artist - Title".
                        info = line.substring(line.indexOf(',') + 1).trim();
                        continue;
                    }
                    // Blank lines and other comments don't clear a pending #EXTINF, so it still
                    // names the next entry.
                    if (line.length() == 0 || line.startsWith("#")) continue;
                    String uri;
                    AudioItem.Type type = AudioItem.Type.FILE;
                    if (line.contains("://")) {
                        uri = line;
                    } else if (base != null) {
                        uri = new URL(base, line).toString();
                    } else {
                        // Stays relative to the audio folder, like the playlist file:
                        // "lists/a.m3u" listing "x.mp3" gives "lists/x.mp3".
                        uri = folder + line;
                        type = AudioItem.Type.ASSET;
                    }
                    String artist = null, title = line.substring(line.lastIndexOf('/') + 1);
                    // "dir/song.mp3" gives "song". ".hidden" keeps its leading dot.
                    if (title.lastIndexOf('.') > 0) title = title.substring(0, title.lastIndexOf('.'));
                    if (info != null && info.length() > 0) {
                        int dash = info.indexOf(" - ");
                        // Splits at the first " - ". Text that starts with " - " has no artist and
                        // becomes the whole title.
                        artist = (dash > 0) ? info.substring(0, dash) : null;
                        title = (dash > 0) ? info.substring(dash + 3) : info;
                    }
                    items.add(new AudioItem(title, artist, null, null, uri, description, type));
                    // An #EXTINF names only one entry.
                    info = null;
                }
            } finally {
                input.close();
                if (connection != null) connection.disconnect();
            }
        }

        /** The playlist, or null when a playlist file could not be read. */
        public Playlist build() {
            // A build after a failed playlist file gives null, even though other tracks were
            // added.
            return failed ? null : new Playlist(this);
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, or loads one. load runs on a worker
     * thread while another thread may set state to CANCELLED.
     */
    public static class PlaylistStore {
        public enum CancelState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * The field rule of PlaylistBuilder.STATE applies here too.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistStore, CancelState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, CancelState.class, "state");

        public volatile CancelState state = CancelState.PENDING;
        /** When the saved or loaded file was written (System.currentTimeMillis()). */
        public long savedTimeMillis;

        private final Playlist playlist;
        private PlaylistBuilder loaded;
        private volatile boolean failed;

        public PlaylistStore() {
            this(null);
        }

        /** A store that saves this playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        /** True when the last load or save ended in the error it threw. */
        public boolean hasFailed() {
            return failed;
        }

        /** Writes the playlist to a temporary file that then replaces filename. */
        public void save(Context context, String filename) throws IOException {
            // save does not check for cancellation. A CANCELLED state stays as it is.
            STATE.compareAndSet(this, CancelState.PENDING, CancelState.RUNNING);
            try {
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                File target = new File(context.getFilesDir(), filename), temporary = new File(target.getPath() + ".tmp");
                FileOutputStream output = new FileOutputStream(temporary);
                try {
                    output.write(data);
                    // sync puts the bytes on storage before the rename replaces target, so a crash
                    // while writing leaves the old target in place.
                    output.getFD().sync();
                } finally {
                    output.close();
                }
                // When the rename fails, the .tmp file is left behind.
                if (!temporary.renameTo(target)) throw new IOException("Could not write " + target);
                // Set only after success, to the same value as written into the file.
                savedTimeMillis = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                // Runs on failure too. A cancel during the save stays CANCELLED.
                STATE.compareAndSet(this, CancelState.RUNNING, CancelState.FINISHED);
            }
        }

        /**
         * Reads filename from the files folder; createPlaylist then gives the playlist. Throws
         * FileNotFoundException when there is no such file and IOException for unreadable data;
         * returns early when cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // Already cancelled: state, failed and loaded stay unchanged.
            if (isCancelled()) return;
            STATE.compareAndSet(this, CancelState.PENDING, CancelState.RUNNING);
            try {
                InputStream input = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked after each read. A cancelled load returns below with
                    // loaded still null.
                    for (int count; (count = input.read(buffer)) != -1 && !isCancelled(); ) text.write(buffer, 0, count);
                } finally {
                    input.close();
                }
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                PlaylistBuilder builder = new PlaylistBuilder(context, string(json, "id"), string(json, "name"));
                builder.description = string(json, "description");
                builder.category = string(json, "category");
                builder.author = string(json, "author");
                builder.artwork = string(json, "artwork");
                builder.ownerClass = string(json, "ownerClass");
                // A missing key throws JSONException and an unknown name throws
                // IllegalArgumentException. Both become IOException with failed set.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // An out-of-range index becomes -1 when the playlist is built.
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items"), order = json.getJSONArray("order");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String uri = string(item, "uri");
                    builder.items.add(new AudioItem(string(item, "title"), string(item, "artist"),
                        string(item, "album"), string(item, "year"), uri, string(item, "description"),
                        AudioItem.Type.of(string(item, "type"), uri)));
                }
                builder.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    builder.order[i] = order.getInt(i);
                    // Each value must be a valid item index. A length mismatch is handled in the
                    // constructor.
                    if (builder.order[i] < 0 || builder.order[i] >= items.length()) throw new IOException("Bad order in " + filename);
                }
                savedTimeMillis = json.getLong("savedTimeMillis");
                // Set only after every field is read, so a failed load leaves loaded unset.
                loaded = builder;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                STATE.compareAndSet(this, CancelState.RUNNING, CancelState.FINISHED);
            }
        }

        /** The playlist load read, null before a successful load. */
        public Playlist createPlaylist(Context context) {
            // Each call builds a new Playlist from the same loaded data.
            return (loaded != null) ? loaded.build() : null;
        }

        private static JSONObject toJson(Playlist playlist, long savedTimeMillis) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedTimeMillis", savedTimeMillis);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("ownerClass", playlist.ownerClass);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved as it is, -1 when there is no current item.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray(), order = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("uri", item.uri);
                entry.put("description", item.description);
                // Saved by typeName, which load passes back to Type.of together with the uri.
                entry.put("type", item.type.typeName);
                items.put(entry);
            }
            // The play order as item indexes. load range-checks each one.
            for (int index : playlist.order) order.put(index);
            json.put("items", items);
            json.put("order", order);
            return json;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // JSONObject.put drops a key whose value is null, so a missing key reads back as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
