/*
 * Runs each download request on one worker thread in arrival order, while onStartCommand on the
 * main thread only records the request's FROM_URI in the active set and queues the work. A CANCEL
 * adds that URI to the cancelled set, and the worker checks the set before connecting and after
 * each read. download ends each outcome it handles by calling finish, which clears both sets and
 * sends the last broadcast on the main thread. Both sets are concurrent because the main thread
 * and the worker read and write them.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after another on a worker thread, through a ".part"
 * file that replaces TO_PATH only when complete; without OVERWRITE an existing TO_PATH is kept and
 * reported as downloaded. ACCEPT_HEADER is sent as the Accept header and a response whose type is
 * one of UNACCEPTABLE_MIME_TYPES is refused. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with all the request's
 * extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME). The CANCEL action
 * ends the queued or running download of FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * Action names are appended to this prefix, so a finished request is broadcast as BROADCAST +
     * "DOWNLOADED".
     */
    private static final String BROADCAST = "com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.";

    /**
     * Requests that are queued or running, keyed by FROM_URI; finish removes them on the main
     * thread.
     */
    private final Set<String> active = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * URIs whose download should stop; cleared together with active in finish.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ExecutorService worker;

    private Handler mainHandler;

    /**
     * The newest start id, so stopSelf(lastStartId) can stop the service once the last request has
     * finished.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // The running download breaks out at its next read, and any queued request ends as
        // CANCELLED at its first check.
        cancelled.addAll(active);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
        // A CANCEL for a URI that is not active changes nothing, except that it stops an idle
        // service.
        if ("com.pelvitix.mariliamendoncaffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (active.contains(fromUri))
                cancelled.add(fromUri);
            else if (active.isEmpty())
                stopSelf(startId);
        } else {
            // Added before queuing, so a CANCEL that arrives while the task still waits finds the
            // URI active.
            active.add(fromUri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // A killed service is not restarted, and its pending downloads are dropped.
        return START_NOT_STICKY;
    }

    private Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every request extra, so receivers can match a result to its request.
        intent.putExtras(request);
        return intent;
    }

    /**
     * The last broadcast of a request is sent from the main thread, which then stops the service
     * once nothing is left to download.
     */
    private void finish(final String fromUri, final Intent result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread, like onStartCommand, so a new start cannot add to
                // active between this removal and the isEmpty check.
                active.remove(fromUri);
                cancelled.remove(fromUri);
                LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(result);
                if (active.isEmpty())
                    stopSelf(lastStartId);
            }
        });
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
        String toPath = request.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH");
        String acceptHeader = request.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.ACCEPT_HEADER");
        boolean overwrite = request.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.OVERWRITE", false);
        ArrayList<String> unacceptable =
                request.getStringArrayListExtra("com.pelvitix.mariliamendoncaffline.extra.UNACCEPTABLE_MIME_TYPES");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // Cancelled while still queued, so no connection is opened.
        if (cancelled.contains(fromUri)) {
            finish(fromUri, broadcast("CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        // An existing target counts as already downloaded.
        if (!overwrite && target.exists()) {
            finish(fromUri, broadcast("DOWNLOADED", request));
            return;
        }
        // The partial file sits beside the target, so renameTo stays within one directory.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                // For example, "Text/HTML; charset=UTF-8" becomes "text/html", so list entries
                // must be lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }
            // -1 when the server sends no length, and it is passed on as such in TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            broadcastManager.sendBroadcast(broadcast("DOWNLOADING", request));

            long progressBytes = 0;
            // Starting at zero makes the first chunk report progress at once.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before the write, so the cancelled chunk is never written; break
                    // closes both streams.
                    if (cancelled.contains(fromUri))
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // At most one PROGRESS every 500 ms: chunks at 0, 200 and 600 ms report at 0
                    // and 600.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = broadcast("PROGRESS", request);
                        progress.putExtra("com.pelvitix.mariliamendoncaffline.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.pelvitix.mariliamendoncaffline.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // The streams are closed by now, so the partial file can be deleted.
            if (cancelled.contains(fromUri)) {
                part.delete();
                finish(fromUri, broadcast("CANCELLED", request));
                return;
            }
            // The target is replaced only by a complete file; a failed rename is reported as
            // ERROR.
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + toPath);
            finish(fromUri, broadcast("DOWNLOADED", request));
        } catch (IOException e) {
            // Covers HTTP failures, refused types and read or write errors; the message is the
            // exception's toString, such as "java.io.IOException: HTTP 404 Not Found".
            part.delete();
            Intent error = broadcast("ERROR", request);
            error.putExtra("com.pelvitix.mariliamendoncaffline.extra.ERROR_MESSAGE", e.toString());
            finish(fromUri, error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
