package com.cymelin.belmirs;

/**
 * Hears each change of a cached item's status.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
