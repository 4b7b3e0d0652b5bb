/*
 * Declares the calls on an audio cache whose items are keyed by their source URI string, apart
 * from setCurrent and preloadCache, which take the name of a saved cache file.
 */
package com.cymelin.belmirs;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
public interface CacheApi {
    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    void setCurrent(String filename);

    void preloadCache(String filename);

    String getCacheDirectory();

    void setItemSize(String fromUri, int size);

    void setItemProgress(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean state);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    /**
     * Narrower than hasItem: an item whose download ended in ERROR stays in the cache but is not
     * cached.
     */
    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getItemName(String fromUri);
}
