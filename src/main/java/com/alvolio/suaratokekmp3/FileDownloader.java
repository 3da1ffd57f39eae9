/*
 * Each start intent other than CANCEL counts one download, marks its source URI running and spawns
 * a thread that runs download and then finished. The running set and the counter are shared
 * between onStartCommand and those threads under the service's lock, while cancelled is a
 * synchronized set because the copy loop polls it without that lock. The service stops itself with
 * the latest start id once the counter is back at zero. Requests and replies use the extra names
 * of AudioCacheService, and every reply is a broadcast limited to this package.
 */
package com.alvolio.suaratokekmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, each download on its own thread, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops a running download.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "com.alvolio.suaratokekmp3.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.alvolio.suaratokekmp3.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.alvolio.suaratokekmp3.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.alvolio.suaratokekmp3.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.alvolio.suaratokekmp3.FileDownloader.broadcast.ERROR";

    /**
     * URIs whose thread has not reached finished; used only under the service's lock.
     */
    private final Set<String> running = new HashSet<String>();
    /**
     * Polled by the copy loop between buffers; an entry is added only for a running URI and
     * removed by finished.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Threads started but not yet finished.
     */
    private int downloads;
    /**
     * Latest start id; stopSelf with it has no effect if a newer start has arrived since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; work arrives only through startService.
        return null;
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel acts only on a running URI; if nothing is running at all the service stops
            // for this start, and otherwise the request is dropped.
            if (running.contains(fromUri)) {
                cancelled.add(fromUri);
            } else if (downloads == 0) {
                stopSelf(startId);
            }
        } else {
            // Counted before the thread starts, so a download that finishes quickly cannot bring
            // the counter to zero while another is being set up.
            downloads++;
            running.add(fromUri);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(fromUri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH),
                            intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER),
                            intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES),
                            intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                    // Called once download returns, whether it succeeded, was cancelled or
                    // reported an error.
                    finished(fromUri);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private synchronized void finished(String fromUri) {
        running.remove(fromUri);
        cancelled.remove(fromUri);
        // Example: with two downloads, the first finished leaves 1 and the second reaches 0 and
        // stops the service.
        if (--downloads == 0) {
            stopSelf(lastStartId);
        }
    }

    private void download(String fromUri, String toPath, String accept, ArrayList<String> unacceptable, boolean autoplay) {
        // DOWNLOADING goes out before connecting, so it always precedes the outcome broadcast for
        // the URI.
        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", accept);
            // Any status other than 200 is reported with its code and message before the output
            // file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header gives "".
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptable.contains(mime)) {
                broadcastError(fromUri, getString(R.string.download_unacceptable_type, mime));
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked after each read, so it takes effect within one buffer of
                // up to 8192 bytes, and the last buffer read is not written.
                while ((n = in.read(buffer)) != -1 && !cancelled.contains(fromUri)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when a write fails; the IOException then reaches
                // the outer handler.
                out.close();
                in.close();
            }
            // A cancelled download leaves no partial file, and its CANCELLED broadcast has no
            // TO_PATH.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, null);
            } else {
                Intent intent = newBroadcast(BROADCAST_DOWNLOADED, fromUri, toPath);
                // The autoplay flag from the request is passed back with the finished file.
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
            }
        } catch (IOException e) {
            // Any I/O failure, a malformed URL included since MalformedURLException is an
            // IOException, deletes the partial file and reports ERROR.
            file.delete();
            broadcastError(fromUri, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        // TO_PATH is added only when given; the cancel and error replies pass null.
        if (toPath != null) {
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        }
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(newBroadcast(action, fromUri, toPath));
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR, fromUri, null);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
