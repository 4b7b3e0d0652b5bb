/*
 * Marks one cache key as downloaded and saves the cache, on the IntentService worker thread, for
 * SET_DOWNLOADED intents only. The map comes from AudioCacheService if one is registered, else
 * from its file, else a new empty map of the default size. Then the path, the downloaded flag and
 * the status are set in that order and the map is written back. The reply copies every extra of
 * the request, so the receiver gets KEY, PATH and the rest back.
 */
package com.cymelin.belmirs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cymelin.belmirs.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME, the
 * one registered in memory or else its file, and saves that cache. It answers SAVED, CANCELLED or
 * ERROR with every extra of the request, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.cymelin.belmirs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.cymelin.belmirs.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String answer;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Reading the file is a fallback only, so changes made to a registered map are
                // never overwritten by an older saved copy.
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map; any other read failure falls through to
                    // ERROR. This fresh map has no delete listener, so its evictions go
                    // unreported.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                answer = "CANCELLED";
            } else {
                // Status is set last, so a status listener already sees the path and downloaded
                // flag of the item. Adding a new key may evict the oldest item and delete its
                // file.
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, Status.DOWNLOADED);
                map.write(this, filename);
                answer = "SAVED";
            }
        } catch (IOException e) {
            answer = "ERROR";
        }
        Intent reply = new Intent("com.cymelin.belmirs.AudioCacheUpdater.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all extras of the request, so whatever the sender put in it comes back with the
        // answer.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
