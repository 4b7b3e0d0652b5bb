/*
 * Player screen that plugs one playlist manager and six info fields into BasePlayerActivity.
 * handleLookupResult builds this screen's three follow-ups for the tapped item, and the base class
 * runs one of them on the UI thread. The item title and item artist always come from the item, and
 * trackExtra is always blank. The three track fields are filled only when the lookup returned
 * info. The static helpers let the follow-up classes reach endLookup, showHeader and showStatus.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to its LoadListener,
 * TrackInfoListener, RefreshTask and ErrorToast classes.
 */
public class Audioplayer_1580153935_e5f35d43c6 extends BasePlayerActivity {
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackExtra;
    String itemArtist;
    boolean showTrackInfo;
    /**
     * Set by the load listener and shown by updateStatusBar. It is volatile, so a write from
     * another thread is seen by that read.
     */
    volatile String errorMessage;

    static void handleLookupResult(Audioplayer_1580153935_e5f35d43c6 screen, AudioItem item,
                                   LookupResult result) {
        screen.postLookupResult(result, new Audioplayer_1580153935_e5f35d43c6_TrackInfoListener(screen, item),
                new Audioplayer_1580153935_e5f35d43c6_RefreshTask(screen, item),
                new Audioplayer_1580153935_e5f35d43c6_ErrorToast(screen));
    }

    static void endTrackLookup(Audioplayer_1580153935_e5f35d43c6 screen) {
        screen.endLookup();
    }

    static void updateTrackFields(Audioplayer_1580153935_e5f35d43c6 screen) {
        screen.showHeader();
    }

    static void updateStatusBar(Audioplayer_1580153935_e5f35d43c6 screen) {
        screen.showStatus(screen.errorMessage);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580153935_e5f35d43c6_LoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // This order sets the header and dialog line order, with the two item fields first and
        // last.
        return new String[]{itemTitle, trackTitle, trackArtist, trackAlbum, trackExtra, itemArtist};
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1580153935_e5f35d43c6_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580153935_e5f35d43c6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580153935_e5f35d43c6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153935_e5f35d43c6_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
