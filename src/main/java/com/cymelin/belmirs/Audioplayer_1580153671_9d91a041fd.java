/*
 * Player screen built on BasePlayerActivity that routes its playlist work to its own playlist
 * manager: the action prefix, the load intent and the current playlist. A lookup result for an
 * item goes to postLookupResult together with a listener, a fallback and an error runnable built
 * for that item. The info fields are handed to the base class in a fixed order.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * The player screen whose lookups report to AudioPlayerLoadListener, AudioPlayerTrackInfoListener,
 * AudioPlayerRefreshTask and AudioPlayerErrorToast.
 */
public class Audioplayer_1580153671_9d91a041fd extends BasePlayerActivity {
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoExtra;
    String infoLocation;
    boolean showingTrackInfo;
    /**
     * Volatile, so a value written on another thread is seen when updateStatusBar reads it.
     */
    volatile String lookupTitle;

    void handleTrackInfoResponse(AudioItem item, LookupResult result) {
        // New listener and fallback objects are built per call, so each keeps the item this result
        // belongs to.
        postLookupResult(result, new AudioPlayerTrackInfoListener(this, item),
                new AudioPlayerRefreshTask(this, item), new AudioPlayerErrorToast(this));
    }

    void endTrackInfoLookup() {
        endLookup();
    }

    void refreshHeaderTextViews() {
        showHeader();
    }

    void updateStatusBar() {
        showStatus(lookupTitle);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new AudioPlayerLoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // Order of the fields: name, title, artist, album, extra, location; a new array is built
        // on each call.
        return new String[]{infoName, infoTitle, infoArtist, infoAlbum, infoExtra, infoLocation};
    }

    @Override
    String managerPrefix() {
        // Delegates to this screen's own playlist manager, so its playlist actions never mix with
        // the other screens'.
        return Audioplayer_1580153671_9d91a041fd_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580153671_9d91a041fd_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580153671_9d91a041fd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153671_9d91a041fd_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
