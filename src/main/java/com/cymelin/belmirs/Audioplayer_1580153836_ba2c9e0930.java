/*
 * Player screen that routes its playlist work to its own playlist manager, whose prefix it gets
 * from getIntentPrefix. Its static helpers take the screen as an argument and are what its
 * listener, fallback and error classes call to end the lookup, refresh the header and show the
 * status. Lookup errors with selected codes are kept in lookupError and shown by updateStatusBar.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to its LoadListener,
 * TrackInfoListener, RefreshTask and ErrorToast classes.
 */
public class Audioplayer_1580153836_ba2c9e0930 extends BasePlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackSummary;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;
    /**
     * Volatile because the load listener's onError writes it and updateStatusBar reads it,
     * possibly on different threads.
     */
    volatile String lookupError;

    static void handleLookupResult(Audioplayer_1580153836_ba2c9e0930 screen, AudioItem item,
                                   LookupResult result) {
        // Each call builds a listener and fallback bound to the item, so a late result is applied
        // to the track it was requested for.
        screen.postLookupResult(result, new Audioplayer_1580153836_ba2c9e0930_TrackInfoListener(screen, item),
                new Audioplayer_1580153836_ba2c9e0930_RefreshTask(screen, item),
                new Audioplayer_1580153836_ba2c9e0930_ErrorToast(screen));
    }

    static void endTrackLookup(Audioplayer_1580153836_ba2c9e0930 screen) {
        screen.endLookup();
    }

    static void updateTrackInfo(Audioplayer_1580153836_ba2c9e0930 screen) {
        screen.showHeader();
    }

    static void updateStatusBar(Audioplayer_1580153836_ba2c9e0930 screen) {
        screen.showStatus(screen.lookupError);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580153836_ba2c9e0930_LoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // Order of the fields: title, artist, album, summary, comment, description; the base class
        // receives them in this order.
        return new String[]{trackTitle, trackArtist, trackAlbum, trackSummary, trackComment, trackDescription};
    }

    @Override
    String managerPrefix() {
        // This manager exposes its prefix as getIntentPrefix rather than getActionPrefix.
        return Audioplayer_1580153836_ba2c9e0930_PlaylistManager.getIntentPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580153836_ba2c9e0930_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580153836_ba2c9e0930_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153836_ba2c9e0930_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
