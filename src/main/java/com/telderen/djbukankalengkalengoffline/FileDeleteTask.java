package com.telderen.djbukankalengkalengoffline;

import android.os.AsyncTask;

import java.io.File;

// FileDeleteTask - deletes files off the UI thread and reports the outcome on it
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    /** Succeeds when none of the paths names a file any more. */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        // An empty path list gives true.
        for (String path : paths)
        {
            File file = new File(path);
            // A path that is already gone counts as deleted. One failed delete makes the result
            // false, but the other paths are still tried.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onComplete(success);
    }
}
