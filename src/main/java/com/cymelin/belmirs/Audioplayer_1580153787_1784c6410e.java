/*
 * Player screen that routes its playlist work to its own playlist manager. Its static helpers take
 * the screen as an argument and are what its listener, fallback and error classes call to end the
 * lookup, refresh the header and show the status. Lookup errors with selected codes are kept in
 * lookupError, which updateStatusBar passes to showStatus.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to its LoadListener,
 * TrackInfoListener, RefreshTask and ErrorToast classes.
 */
public class Audioplayer_1580153787_1784c6410e extends BasePlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoArtworkUrl;
    String infoDetails;
    String infoUrl;
    boolean trackInfoReady;
    /**
     * Volatile because the load listener's onError writes it and updateStatusBar reads it,
     * possibly on different threads.
     */
    volatile String lookupError;

    static void handleLookupResult(Audioplayer_1580153787_1784c6410e screen, AudioItem item,
                                   LookupResult result) {
        // Each call builds a listener and fallback bound to the item, so a late result is applied
        // to the track it was requested for.
        screen.postLookupResult(result, new Audioplayer_1580153787_1784c6410e_TrackInfoListener(screen, item),
                new Audioplayer_1580153787_1784c6410e_RefreshTask(screen, item),
                new Audioplayer_1580153787_1784c6410e_ErrorToast(screen));
    }

    static void endTrackLookup(Audioplayer_1580153787_1784c6410e screen) {
        screen.endLookup();
    }

    static void updateTrackInfo(Audioplayer_1580153787_1784c6410e screen) {
        screen.showHeader();
    }

    static void updateStatusBar(Audioplayer_1580153787_1784c6410e screen) {
        screen.showStatus(screen.lookupError);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580153787_1784c6410e_LoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // Order of the fields: title, artist, album, artwork URL, details, URL; the URL slot holds
        // the item's location.
        return new String[]{infoTitle, infoArtist, infoAlbum, infoArtworkUrl, infoDetails, infoUrl};
    }

    @Override
    String managerPrefix() {
        // Delegates to this screen's own manager, so each screen uses its own action prefix.
        return Audioplayer_1580153787_1784c6410e_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580153787_1784c6410e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580153787_1784c6410e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153787_1784c6410e_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
