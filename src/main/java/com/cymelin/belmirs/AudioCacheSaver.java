/*
 * Saves the cache registered in AudioCacheService under the FILENAME extra to the app-private file
 * of that name. It runs on the IntentService worker thread and broadcasts SAVED, CANCELLED or
 * ERROR with the filename. startInForeground is shared with AudioCacheUpdater, which also calls it
 * from onCreate.
 */
package com.cymelin.belmirs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered under FILENAME to that app-private file and answers SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.cymelin.belmirs.extra.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService has to enter the foreground at once.
     */
    static void startInForeground(Service service) {
        // The notification reuses one fixed id and the "audio_cache" channel for both services
        // that call this.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the foreground call happens before any intent is handled.
        startInForeground(this);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The default stays ERROR when no map is registered under filename, since then neither
        // branch below changes it.
        String answer = "ERROR";
        try {
            if (cancelled) {
                answer = "CANCELLED";
            } else if (map != null) {
                map.write(this, filename);
                answer = "SAVED";
            }
        } catch (IOException e) {
            answer = "ERROR";
        }
        Intent reply = new Intent("com.cymelin.belmirs.AudioCacheSaver.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
