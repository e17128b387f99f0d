package com.telderen.djbukankalengkalengoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies it to
 * the public Ringtones, Notifications or Alarms folder, adds it to MediaStore and sets it as the
 * default of its RingtoneManager type. Reports with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /** The track, an AudioItem. */
    public static final String AUDIO_ITEM = "com.telderen.djbukankalengkalengoffline.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's audio folder in the assets, for asset tracks. */
    public static final String AUDIO_FOLDER = "com.telderen.djbukankalengkalengoffline.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.telderen.djbukankalengkalengoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.telderen.djbukankalengkalengoffline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.telderen.djbukankalengkalengoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on any exception or a null URI, so each intent ends in exactly one
        // broadcast, ERROR in those cases.
        boolean done = false;
        // The activities send a track that is no live stream
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // With no type given, the track becomes the ringtone and goes to the Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri = addToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        // Every category of an intent must be in a receiver's filter, so receivers have to list
        // CATEGORY_DEFAULT to get this.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, under its own file name, into the public folder of the type and adds it
     * to MediaStore flagged for that type (a row it already has is updated). Before Android 10
     * the file is written directly and its path stored in DATA; from 10 on MediaStore places the
     * file by RELATIVE_PATH and the track is written through its content URI. Null on failure.
     */
    private Uri addToMediaStore(AudioItem item, String audioFolder, int type) throws IOException {
        String folderType;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            folderType = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            folderType = Environment.DIRECTORY_ALARMS;
        } else {
            folderType = Environment.DIRECTORY_RINGTONES;
        }
        // A URL gives its last path segment, so ".../sets/mix.mp3" gives "mix.mp3". An asset path
        // gives its file name part.
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        // A URL with no path segment has no name. The default name also yields the audio/mpeg MIME
        // type below.
        if (name == null || name.length() == 0) {
            name = "audio.mp3";
        }
        String mimeType = null;
        // Only the text after the last dot is looked up, so "live.set.MP3" looks up "mp3".
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // A name with no extension, or one MimeTypeMap does not know, is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three RingtoneManager types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Before Android 10 the row is found by its file path. From 10 on it is found by folder
        // and display name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File folder = Environment.getExternalStoragePublicDirectory(folderType);
            // A folder that is missing and cannot be made ends in the ERROR broadcast.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            // A file already there under the same name is overwritten, and the DATA selection
            // finds its row, so no second row is added.
            File file = new File(folder, name);
            copy(item, audioFolder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Read after copy has closed the stream, so this is the length just written.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return insertOrUpdate(resolver, contentUri, values,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The selection below matches the same string, for example "Ringtones/" for a ringtone.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderType + "/");
        Uri uri = insertOrUpdate(resolver, contentUri, values,
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] { folderType + "/", name });
        // The row exists before its bytes do. "wt" truncates, so an updated row keeps no tail of a
        // longer earlier file.
        if (uri != null) {
            OutputStream out = resolver.openOutputStream(uri, "wt");
            // openOutputStream can return null. Turning that into an IOException makes it an ERROR
            // rather than a NullPointerException.
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            copy(item, audioFolder, out);
        }
        return uri;
    }

    /** Updates the row the selection finds, or inserts one; returns its URI. */
    private static Uri insertOrUpdate(ContentResolver resolver, Uri contentUri, ContentValues values,
                                      String selection, String[] selectionArgs) {
        // Only _ID is fetched. When several rows match, the first one is updated.
        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                selection, selectionArgs, null);
        // A null cursor falls through to an insert.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                    return uri;
                }
            } finally {
                cursor.close();
            }
        }
        // insert may return null, which addToMediaStore passes on and which ends in ERROR.
        return resolver.insert(contentUri, values);
    }

    /** Writes the asset (under audioFolder) or the remote file to out, and closes both. */
    private void copy(AudioItem item, String audioFolder, OutputStream out) throws IOException {
        try {
            InputStream in;
            if (item.isRemote()) {
                in = new URL(item.uri).openStream();
            } else {
                String path = item.uri;
                // For example, audioFolder "music" and uri "a.mp3" open the asset "music/a.mp3". A
                // null or empty folder opens the uri as it is.
                if (audioFolder != null && audioFolder.length() > 0) {
                    path = audioFolder + "/" + path;
                }
                in = getAssets().open(path);
            }
            // The inner finally closes in, and the outer one closes out even when opening in
            // threw.
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read may fill less than the buffer, so only count bytes are written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }
}
