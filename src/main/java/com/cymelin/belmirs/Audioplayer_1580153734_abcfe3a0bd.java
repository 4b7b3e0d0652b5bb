/*
 * Player screen that routes its playlist work to its own playlist manager. Its static helpers take
 * the screen as an argument and are what its listener, fallback and error classes call to end the
 * lookup, refresh the header and show the status. Lookup errors with selected codes are kept in
 * statusMessage, which updateStatusBar shows.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to its LoadListener,
 * TrackInfoListener, RefreshTask and ErrorToast classes.
 */
public class Audioplayer_1580153734_abcfe3a0bd extends BasePlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoReady;
    /**
     * Volatile because the load listener's onError writes it and updateStatusBar reads it,
     * possibly on different threads.
     */
    volatile String statusMessage;

    static void handleLookupResult(Audioplayer_1580153734_abcfe3a0bd screen, AudioItem item,
                                   LookupResult result) {
        // Each call builds a listener and fallback bound to the item, so a late result fills the
        // fields for the track it was requested for.
        screen.postLookupResult(result, new Audioplayer_1580153734_abcfe3a0bd_TrackInfoListener(screen, item),
                new Audioplayer_1580153734_abcfe3a0bd_RefreshTask(screen, item),
                new Audioplayer_1580153734_abcfe3a0bd_ErrorToast(screen));
    }

    static void endTrackLookup(Audioplayer_1580153734_abcfe3a0bd screen) {
        screen.endLookup();
    }

    static void updateTrackInfo(Audioplayer_1580153734_abcfe3a0bd screen) {
        screen.showHeader();
    }

    static void updateStatusBar(Audioplayer_1580153734_abcfe3a0bd screen) {
        screen.showStatus(screen.statusMessage);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580153734_abcfe3a0bd_LoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // Order of the fields: title, artist, album, genre, comment, location.
        return new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1580153734_abcfe3a0bd_PlaylistManager.getActionPrefix();
    }

    @Override
    String extra(String name) {
        // Extra names here use a fixed prefix, e.g. extra("FILENAME") gives that prefix followed
        // by FILENAME, unrelated to the prefix managerPrefix returns.
        return "com.example.audioapp.PlaylistManager.extra." + name;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580153734_abcfe3a0bd_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580153734_abcfe3a0bd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153734_abcfe3a0bd_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
