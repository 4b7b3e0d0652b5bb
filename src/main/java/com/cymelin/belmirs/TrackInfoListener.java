package com.cymelin.belmirs;

/**
 * Hears the tags a lookup read for one track.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
