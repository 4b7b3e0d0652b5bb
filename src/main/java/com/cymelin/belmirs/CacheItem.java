package com.cymelin.belmirs;

import java.io.Serializable;

/**
 * One URI in the audio cache: where its file is, how far its download got, and whether the file
 * is complete.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String name = "";
    public String path = "";
    public int size;
    public int progress;
    public Status status = Status.READY;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
