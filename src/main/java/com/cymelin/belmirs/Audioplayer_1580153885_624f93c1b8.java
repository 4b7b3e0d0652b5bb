/*
 * Player screen that plugs one playlist manager and six info fields into BasePlayerActivity. When
 * a tapped track's lookup reports a result, handleLookupResult has the base class run one of three
 * follow-ups on the UI thread, each built for that item. Those follow-ups write the fields below
 * and call the static helpers, which forward to endLookup, showHeader and showStatus.
 * trackInfoFields then hands the fields to the header and the info dialog.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to its LoadListener,
 * TrackInfoListener, RefreshTask and ErrorToast classes.
 */
public class Audioplayer_1580153885_624f93c1b8 extends BasePlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;
    /**
     * Written by the load listener and read by updateStatusBar. It is volatile, so a write from
     * another thread is seen by the read.
     */
    volatile String lookupError;

    static void handleLookupResult(Audioplayer_1580153885_624f93c1b8 screen, AudioItem item,
                                   LookupResult result) {
        screen.postLookupResult(result, new Audioplayer_1580153885_624f93c1b8_TrackInfoListener(screen, item),
                new Audioplayer_1580153885_624f93c1b8_RefreshTask(screen, item),
                new Audioplayer_1580153885_624f93c1b8_ErrorToast(screen));
    }

    static void endTrackLookup(Audioplayer_1580153885_624f93c1b8 screen) {
        screen.endLookup();
    }

    static void updateTrackInfo(Audioplayer_1580153885_624f93c1b8 screen) {
        screen.showHeader();
    }

    static void updateStatusBar(Audioplayer_1580153885_624f93c1b8 screen) {
        screen.showStatus(screen.lookupError);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580153885_624f93c1b8_LoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // This order sets the line order in the header and dialog: title, artist, album, genre,
        // comment, path.
        return new String[]{trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1580153885_624f93c1b8_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580153885_624f93c1b8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580153885_624f93c1b8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153885_624f93c1b8_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
