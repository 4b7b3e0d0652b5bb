/*
 * Loads a saved audio cache on the IntentService worker thread, one request at a time. It reads
 * the AudioCacheMap from the app-private file named by the FILENAME extra and hands it to
 * AudioCacheService unless the service was destroyed meanwhile. It then broadcasts the outcome
 * locally, copying the filename and the MERGE_AND_DELETE flag so the receiver knows which file it
 * concerns.
 */
package com.cymelin.belmirs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache saved under FILENAME and registers it with AudioCacheService before it
 * answers LOADED; otherwise FILE_NOT_FOUND, CANCELLED or ERROR. MERGE_AND_DELETE travels back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.cymelin.belmirs.extra.";
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String answer;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, so a map read while the service is being destroyed is never
            // registered.
            if (cancelled) {
                answer = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                answer = "LOADED";
            }
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        Intent reply = new Intent("com.cymelin.belmirs.AudioCacheLoader.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
