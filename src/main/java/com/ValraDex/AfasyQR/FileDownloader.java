/*
 * Downloads each requested uri into a ".part" file beside the target, then renames it into place
 * once the transfer is complete, so the target path only ever receives a finished file. Requests
 * run one after another on the IntentService worker through onHandleIntent, which checks for a
 * cancellation and an existing target before calling download. The cancelled set is the one piece
 * of state shared between threads: onStartCommand marks a uri on the main thread, and the worker
 * checks it between buffer reads and clears it when the CANCEL request itself comes up in the
 * queue. Every event broadcast copies the request's extras, so a receiver can match it to its
 * download.
 */
package com.ValraDex.AfasyQR;

import android.app.IntentService;
import android.content.Intent;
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

/**
 * Downloads one uri per request to a file, one request at a time, reporting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry all of the request's
 * extras. CANCEL is handled on the main thread in onStartCommand so it reaches a running transfer.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ValraDex.AfasyQR.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ValraDex.AfasyQR.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ValraDex.AfasyQR.extra.";
    /**
     * Progress broadcasts go out at most once per this many milliseconds while reading. One more
     * is sent after the loop ends.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /**
     * Uris cancelled since their CANCEL arrived. The CANCEL request is queued behind the requests
     * it cancels, so handling it on the worker thread clears the mark.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any request is handled, because every send on the worker thread goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The mark is added here because the worker may be busy with the transfer being
            // cancelled. The intent is still passed on, so it joins the queue and later removes
            // the mark.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        // A request that was queued before its CANCEL was handled is reported as CANCELLED without
        // opening a connection.
        if (cancelled.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }

        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, a target that already exists counts as downloaded, and nothing is
        // fetched.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        broadcast(intent, "DOWNLOADING");
        File part = new File(target.getPath() + ".part");
        try {
            download(intent, fromUri, part, target);
        } catch (IOException e) {
            part.delete();
            Intent error = createBroadcast(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Fetches fromUri into part, then renames it to target, sending the outcome unless an
     * IOException is thrown.
     */
    private void download(Intent request, String fromUri, File part, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // Any status outside 2xx sends ERROR without writing a file. For example, a 404
            // carries "HTTP 404" followed by the server's reason phrase.
            if (code < 200 || code >= 300) {
                Intent error = createBroadcast(request, "ERROR");
                error.putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage());
                broadcastManager.sendBroadcast(error);
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Only the media type is compared. For example, "Audio/MPEG; charset=x" becomes
                // "audio/mpeg" before the lookup. This ERROR carries no message extra.
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mediaType)) {
                    broadcast(request, "ERROR");
                    return;
                }
            }

            // getContentLength gives -1 when the length is unknown, so receivers see a TOTAL_BYTES
            // of 0 in that case.
            long total = Math.max(0, connection.getContentLength());
            long progress = 0L;
            long lastSent = 0L;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                // The cancel mark is checked after every read. A transfer therefore stops within
                // one 8192-byte buffer of being marked, and the buffer just read is dropped.
                while ((count = in.read(buffer)) != -1 && !cancelled.contains(fromUri)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // Because lastSent starts at 0, the first chunk always sends progress.
                    if (now - lastSent >= PROGRESS_INTERVAL_MILLIS) {
                        sendProgress(request, progress, total);
                        lastSent = now;
                    }
                }
            }
            // The check is repeated after both streams close, because the loop also ends at end of
            // stream. Closing first lets the partial file be deleted.
            if (cancelled.contains(fromUri)) {
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // This final send reports the full byte count even when the throttle skipped the last
            // chunk.
            sendProgress(request, progress, total);

            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part.getPath() + " to " + target.getPath());
            }
            broadcast(request, "DOWNLOADED");
        } finally {
            // The connection is disconnected on every path, the early ERROR returns included.
            connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long progress, long total) {
        Intent intent = createBroadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createBroadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver read FROM_URI, TO_PATH and any other extras
        // of the download it concerns.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String event) {
        broadcastManager.sendBroadcast(createBroadcast(request, event));
    }
}
