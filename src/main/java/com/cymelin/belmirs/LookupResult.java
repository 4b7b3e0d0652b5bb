package com.cymelin.belmirs;

/**
 * How a track lookup ended: failed when the track's source could not be read, otherwise with the
 * tags read, or no tags when the source holds none.
 */
public class LookupResult {
    public final boolean failed;
    public final TrackInfo trackInfo;

    LookupResult(boolean failed, TrackInfo trackInfo) {
        this.failed = failed;
        this.trackInfo = trackInfo;
    }
}
