/*
 * Clients start this service with an intent carrying FROM_URI, TO_PATH and optional ACCEPT_HEADER
 * and UNACCEPTABLE_MIME_TYPES extras, and onHandleIntent takes the requests in order on one worker
 * thread. A CANCEL intent is handled twice. First, onStartCommand adds its URI to the shared
 * cancelled set on the main thread, so a download already running sees it. Later, the queued copy
 * clears the mark. The progress, fail and answer helpers all build their broadcast through reply.
 */
package com.cymelin.belmirs;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and answers with local
 * broadcasts that carry every extra of the request: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. The file appears at TO_PATH only once it is complete.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.cymelin.belmirs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cymelin.belmirs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cymelin.belmirs.extra.";
    /**
     * Progress goes out at most once per 250 ms while reading, plus one final report after the
     * last block.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** URIs whose download is to stop; CANCEL adds them on the main thread. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, which is what
        // lets a cancel reach a download already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Clearing the mark here stops a CANCEL for a URI that was not being downloaded from
        // cancelling a later request for it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this CANCEL has been handled by now.
            cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes to a sibling file, e.g. song.mp3.part, and is renamed to the target only when
        // it is complete.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            if (cancelled.remove(fromUri)) {
                answer(intent, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(intent, fromUri + ": HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased: "Text/HTML; charset=utf-8"
            // becomes "text/html", so the list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                fail(intent, fromUri + " is " + type);
                return;
            }
            answer(intent, "DOWNLOADING");
            // This is -1 when the response gives no length, as with chunked encoding.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    // Checked only when a read returns, so a cancel takes effect with the next
                    // block received; the partial file is removed.
                    if (cancelled.remove(fromUri)) {
                        part.delete();
                        answer(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        progress(intent, done, total);
                    }
                }
            }
            // With no known length, the final total is set to the bytes read: 20000 bytes of
            // length -1 are reported as 20000 of 20000, so done equals total.
            progress(intent, done, total < 0 ? done : total);
            // renameTo signals failure by returning false; throwing sends it to the cleanup below.
            if (!part.renameTo(target)) {
                throw new IOException("unable to move the download to " + target);
            }
            answer(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Also reached by a RuntimeException, such as the ClassCastException that a non-HTTP
            // URI gives at the cast above.
            part.delete();
            fail(intent, fromUri + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent progress = reply(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void fail(Intent request, String message) {
        Intent error = reply(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void answer(Intent request, String answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, answer));
    }

    /**
     * The reply carries every extra of the request, so receivers can match it by FROM_URI or
     * TO_PATH; a receiver's filter must include CATEGORY_DEFAULT to match it.
     */
    private static Intent reply(Intent request, String answer) {
        Intent reply = new Intent(BROADCAST + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }
}
