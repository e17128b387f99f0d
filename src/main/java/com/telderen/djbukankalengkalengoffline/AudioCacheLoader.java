/*
 * Runs on the IntentService's worker thread: the saved map is parsed first and handed to
 * AudioCacheService's static registry only if parsing succeeds. Exactly one of the three results
 * is then broadcast, so a receiver learns the outcome for that file name.
 */
package com.telderen.djbukankalengkalengoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * AudioCacheLoader - reads the cache map kept in the file FILENAME of the app's files folder,
 * registers it with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME");
        String action;
        // getFileStreamPath resolves the name inside the app's private files folder. A missing
        // file is its own result rather than an error.
        File file = getFileStreamPath(filename);
        if (!file.exists())
            action = "com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        else
        {
            try
            {
                // If readFrom throws, registerCacheMap is never called for this request.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
                action = "com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException | JSONException e)
            {
                // Read failures and malformed JSON both end here; the exception itself is not
                // passed on.
                action = "com.telderen.djbukankalengkalengoffline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telderen.djbukankalengkalengoffline.extra.FILENAME", filename);
        // Echoed unchanged from the request, false when the request lacked it.
        result.putExtra("com.telderen.djbukankalengkalengoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telderen.djbukankalengkalengoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
