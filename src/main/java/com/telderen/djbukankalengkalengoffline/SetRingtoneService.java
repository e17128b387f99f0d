package com.telderen.djbukankalengkalengoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null && item.uri.length() > 0 && !item.type.isLiveStream()) {
                try {
                    File file = copyToPublicFolder(item, intent.getStringExtra(AUDIO_FOLDER), type);
                    Uri uri = addToMediaStore(file, item, type);
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        done = true;
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the asset or remote file into the public folder of the type, keeping its file name. */
    private File copyToPublicFolder(AudioItem item, String audioFolder, int type) throws IOException {
        String folderType;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            folderType = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            folderType = Environment.DIRECTORY_ALARMS;
        } else {
            folderType = Environment.DIRECTORY_RINGTONES;
        }
        File folder = Environment.getExternalStoragePublicDirectory(folderType);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        InputStream in;
        String name;
        if (item.isRemote()) {
            in = new URL(item.uri).openStream();
            name = Uri.parse(item.uri).getLastPathSegment();
        } else {
            String path = item.uri;
            if (audioFolder != null && audioFolder.length() > 0) {
                path = audioFolder + "/" + path;
            }
            in = getAssets().open(path);
            name = new File(item.uri).getName();
        }
        if (name == null || name.length() == 0) {
            name = "audio.mp3";
        }
        File file = new File(folder, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    /** Adds the file to MediaStore flagged for the type, or updates its row; null on failure. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String mimeType = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
        }
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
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
        return resolver.insert(contentUri, values);
    }
}
