/*
 * Takes download requests as start commands and runs them one after another on a single background
 * thread, writing each to a temporary file that is renamed into place on success. Two concurrent
 * sets, shared between the main thread and the worker, track which URIs are in flight and which
 * should stop; a cancel request only marks a URI, and the worker checks that mark before starting
 * and after every read. A main-thread counter of unfinished jobs decides when the service stops
 * itself. Every outcome goes out as a local broadcast built from the request's extras.
 */
package com.telderen.djbukankalengkalengoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader - downloads FROM_URI to TO_PATH, one file at a time, and reports through local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's extras.
 * The CANCEL action stops a queued or running download of FROM_URI.
 */
public class FileDownloader extends Service
{
    static final String ACTION_CANCEL = "com.telderen.djbukankalengkalengoffline.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.telderen.djbukankalengkalengoffline.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.telderen.djbukankalengkalengoffline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.telderen.djbukankalengkalengoffline.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.telderen.djbukankalengkalengoffline.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.telderen.djbukankalengkalengoffline.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telderen.djbukankalengkalengoffline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.telderen.djbukankalengkalengoffline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.telderen.djbukankalengkalengoffline.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.telderen.djbukankalengkalengoffline.extra.ERROR_MESSAGE";

    private static final long PROGRESS_INTERVAL_MS = 500;

    private ExecutorService executor;                               // runs the downloads in order
    /**
     * Concurrent sets because URIs are added on the main thread and removed on the executor
     * thread.
     */
    private final Set<String> active = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());    // URIs queued or downloading
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()); // active URIs to stop
    /**
     * Needs no locking: it is raised in onStartCommand and lowered only through handler.post, so
     * both happen on the main thread.
     */
    private int jobs;                                               // downloads not finished (main thread)
    /**
     * stopSelf(int) stops the service only if this is still the latest start id, so a request that
     * arrives while a stop is pending keeps the service alive.
     */
    private int lastStartId;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

        // A cancel does not change jobs; if nothing is queued, the call to stopIfIdle below stops
        // the service right after the CANCELLED broadcast.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // a URI that is neither queued nor downloading has nothing left to stop
            if (active.contains(fromURI))
                cancelled.add(fromURI);
            else
                sendResult(BROADCAST_CANCELLED, intent);
        }

        else
        {
            // Added before execute, so a cancel arriving while the task still waits in the queue
            // is seen by the check at the start of download.
            active.add(fromURI);
            jobs++;
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        download(intent, fromURI);
                    }
                    finally
                    {
                        // Cleared whatever the outcome, so a stale cancel mark cannot stop a later
                        // request for the same URI.
                        active.remove(fromURI);
                        cancelled.remove(fromURI);
                        // jobs is decremented on the main thread, as the counter requires.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                jobs--;
                                stopIfIdle();
                            }
                        });
                    }
                }
            });
        }

        stopIfIdle();
        // If the process is killed, the system does not recreate the service, and downloads still
        // in the queue are dropped.
        return START_NOT_STICKY;
    }

    private void stopIfIdle()
    {
        if (jobs <= 0)
            stopSelf(lastStartId);
    }

    /**
     * Runs on the executor. The file is written as TO_PATH.part and renamed when complete, so a
     * file at TO_PATH is always whole; without OVERWRITE such a file counts as downloaded.
     */
    private void download(Intent request, String fromURI)
    {
        // The download was cancelled while it waited in the queue, so nothing is fetched.
        if (cancelled.contains(fromURI))
        {
            sendResult(BROADCAST_CANCELLED, request);
            return;
        }

        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        // Example: with OVERWRITE absent and a file already at TO_PATH, DOWNLOADED is sent with no
        // network access.
        if ((!request.getBooleanExtra(EXTRA_OVERWRITE, false)) && target.exists())
        {
            sendResult(BROADCAST_DOWNLOADED, request);
            return;
        }

        sendResult(BROADCAST_DOWNLOADING, request);

        File part = new File(toPath + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            connection = new URL(fromURI).openConnection();
            // A connect taking over 15 s or a read stalling over 30 s throws an IOException, which
            // ends in an ERROR broadcast below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ((accept != null) && (accept.length() > 0))
                connection.setRequestProperty("Accept", accept);

            // Connections that are not HTTP skip the status check.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection)connection;
                // Example: a 404 reply sends "HTTP 404 Not Found" as the reason; no part file
                // exists yet.
                int code = http.getResponseCode();
                if ((code < 200) || (code >= 300))
                {
                    sendError(request, fromURI, "HTTP " + code + " " + http.getResponseMessage());
                    return;
                }
            }

            // A missing content type is never rejected, since isUnacceptable returns false for
            // null.
            String mimeType = connection.getContentType();
            if (isUnacceptable(mimeType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
            {
                sendError(request, fromURI, mimeType);
                return;
            }

            long total = -1;
            // A missing or unparsable Content-Length leaves total at -1, meaning unknown.
            String length = connection.getHeaderField("Content-Length");
            if (length != null)
            {
                try
                {
                    total = Long.parseLong(length.trim());
                }
                catch (NumberFormatException ignored) { }
            }

            // AudioCacheService has made the cache folder
            in = connection.getInputStream();
            // Opening without append truncates any .part file left by an earlier attempt.
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16384];
            long done = 0;
            long lastReport = 0;
            int count;
            while ((count = in.read(buffer)) >= 0)
            {
                // Checked after each read, so a cancel takes effect within one buffer of up to
                // 16384 bytes or one read timeout.
                if (cancelled.contains(fromURI))
                {
                    // Closed before the delete, and nulled so the finally block does not close it
                    // a second time.
                    out.close();
                    out = null;
                    part.delete();
                    sendResult(BROADCAST_CANCELLED, request);
                    return;
                }
                out.write(buffer, 0, count);
                done += count;

                long now = SystemClock.elapsedRealtime();
                // lastReport starts at 0 while elapsedRealtime counts from boot, so the first
                // chunk always reports; after that there is at most one report every 500 ms.
                if (now - lastReport >= PROGRESS_INTERVAL_MS)
                {
                    lastReport = now;
                    sendProgress(request, done, total);
                }
            }
            out.close();
            out = null;

            // Example: Content-Length 1000 but the stream ends after 600 bytes throws, deletes the
            // part file and sends ERROR.
            if ((total >= 0) && (done < total))
                throw new IOException("connection closed after " + done + " of " + total + " bytes");
            // Reports total equal to done, so listeners see completion even when the length was
            // unknown.
            sendProgress(request, done, done);
            if (!part.renameTo(target))
                throw new IOException("unable to write " + toPath);

            sendResult(BROADCAST_DOWNLOADED, request);
        }
        catch (IOException | RuntimeException e)
        {
            part.delete();
            // Some exceptions carry no message; their toString() gives at least the exception
            // type.
            sendError(request, fromURI, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            close(out);
            close(in);
            // Frees the HTTP connection on every path, including the early returns.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection)connection).disconnect();
        }
    }

    /** Matches the type before any parameters, e.g. "text/html; charset=utf-8" as "text/html". */
    private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptable)
    {
        // Lowercased with Locale.US, so the entries in the unacceptable list must be lowercase;
        // "Text/HTML; charset=utf-8" becomes "text/html".
        return (mimeType != null) && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    private void sendProgress(Intent request, long done, long total)
    {
        Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        // An unknown length (-1) is sent as 0.
        intent.putExtra(EXTRA_TOTAL_BYTES, (total >= 0) ? total : 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String fromURI, String reason)
    {
        Intent intent = result(BROADCAST_ERROR, request);
        // The reason is formatted into a string resource together with the URI, for display by the
        // receiver.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download_file, fromURI, reason));
        broadcastManager.sendBroadcast(intent);
    }

    private void sendResult(String action, Intent request) { broadcastManager.sendBroadcast(result(action, request)); }

    /** The broadcast carries every extra of the request, so AUDIO_CACHE_FILENAME, AUTOPLAY... go back. */
    private static Intent result(String action, Intent request)
    {
        Intent intent = new Intent(action);
        // IntentFilter matching requires each category of the intent to be listed in the filter,
        // so receivers must add the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI, TO_PATH and every other request extra come back with each result.
        intent.putExtras(request);
        return intent;
    }

    private static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                // A failing close is ignored; by then the outcome has already been broadcast or
                // the error is being reported.
                closeable.close();
            }
            catch (IOException ignored) { }
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy()
    {
        // Queued downloads are dropped and send no broadcast; the running one gets an interrupt,
        // but a blocking network read may not respond until it times out.
        executor.shutdownNow();
        super.onDestroy();
    }
}
