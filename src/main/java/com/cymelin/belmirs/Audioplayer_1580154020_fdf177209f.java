/*
 * Player screen that plugs one playlist manager and six info fields into BasePlayerActivity.
 * handleLookupResult builds three follow-ups for the tapped item, and the base class runs one of
 * them on the UI thread. Each follow-up that opens the info dialog takes the title and description
 * from the item and always clears the comment. The artist, album and year are filled only when the
 * lookup returned info. The static helpers forward to the base class's endLookup, showHeader and
 * showStatus.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to its LoadListener,
 * TrackInfoListener, RefreshTask and ErrorToast classes.
 */
public class Audioplayer_1580154020_fdf177209f extends BasePlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;
    /**
     * Filled by the load listener on an error and shown by updateStatusBar. It is volatile, so a
     * write from another thread is visible there.
     */
    volatile String lookupError;

    static void handleLookupResult(Audioplayer_1580154020_fdf177209f screen, AudioItem item,
                                   LookupResult result) {
        screen.postLookupResult(result, new Audioplayer_1580154020_fdf177209f_TrackInfoListener(screen, item),
                new Audioplayer_1580154020_fdf177209f_RefreshTask(screen, item),
                new Audioplayer_1580154020_fdf177209f_ErrorToast(screen));
    }

    static void endTrackLookup(Audioplayer_1580154020_fdf177209f screen) {
        screen.endLookup();
    }

    static void updateTrackInfo(Audioplayer_1580154020_fdf177209f screen) {
        screen.showHeader();
    }

    static void updateStatusBar(Audioplayer_1580154020_fdf177209f screen) {
        screen.showStatus(screen.lookupError);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580154020_fdf177209f_LoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // The header and dialog show these fields in this order, one line each.
        return new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }

    @Override
    String managerPrefix() {
        // This manager's prefix comes from getIntentPrefix, and every action and broadcast name in
        // the base class is built on it.
        return Audioplayer_1580154020_fdf177209f_PlaylistManager.getIntentPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580154020_fdf177209f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580154020_fdf177209f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580154020_fdf177209f_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
