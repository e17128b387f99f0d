package com.telderen.djbukankalengkalengoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable; travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The types whose names are the strings of the R.array.*_track_types arrays, one per entry of
     * the *_track_files arrays.
     */
    public enum Type {
        ASSET("asset"),         // a file under the playlist's audioFolder in the app's assets
        FILE("file"),           // a remote file at an http(s) URL
        STREAM("stream"),       // a live stream at an http(s) URL
        PLAYLIST("playlist");   // an .m3u playlist file (asset or URL) that expands into its tracks

        public final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track-types string to its type. A string that is no type's name is
         * judged by the track's file: an .m3u is a playlist, a URL a remote file, else an asset.
         */
        public static Type of(String typeName, String file) {
            // Exact, case-sensitive match. A known name wins over any guess from the file.
            for (Type type : values()) {
                if (type.typeName.equals(typeName)) return type;
            }
            // The check ignores case, so ".M3U" also counts, and a URL ending in .m3u is a
            // playlist, not a FILE.
            if (file != null && file.toLowerCase().endsWith(".m3u")) return PLAYLIST;
            return (file != null && file.contains("://")) ? FILE : ASSET;
        }
    }

    public final String title, artist, album, year, uri, description;
    public final Type type;

    public AudioItem(String title, String artist, String album, String year, String uri,
                     String description, Type type) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same item as no real track. */
    public static AudioItem empty() {
        // The "" title and uri are what isSameItem compares against a real track.
        return new AudioItem("", null, null, null, "", null, Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.FILE || type == Type.STREAM;
    }

    /** A remote file that can be saved to the cache; live streams can't. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Same track: same uri, type and title. */
    public boolean isSameItem(AudioItem other) {
        // Artist, album, year and description are not compared.
        return other != null && type == other.type &&
            same(uri, other.uri) && same(title, other.title);
    }

    /** True when both are null or both are the same track. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // a == b covers both null. A null a with a non-null b is false.
        return a == b || (a != null && a.isSameItem(b));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // Type goes by enum name. createFromParcel must read the fields in this order, and
        // Type.valueOf throws on an unknown name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow writeToParcel's order field by field.
            String title = in.readString(), artist = in.readString(), album = in.readString(),
                year = in.readString(), uri = in.readString(), description = in.readString(),
                type = in.readString();
            return new AudioItem(title, artist, album, year, uri, description, Type.valueOf(type));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
