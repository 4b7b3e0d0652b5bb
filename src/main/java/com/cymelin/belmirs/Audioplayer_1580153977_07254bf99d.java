/*
 * Player screen that plugs one playlist manager and six tag fields into BasePlayerActivity.
 * handleLookupResult gives the base class three follow-ups for the tapped item. The base class
 * runs one of them on the UI thread, depending on whether the lookup failed, returned no info or
 * returned info. The follow-ups set tagItemTitle and tagItemUrl from the item, and fill or blank
 * the tag fields. trackInfoFields then supplies all six fields, in order, to the header and the
 * info dialog.
 */
package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to its LoadListener,
 * TrackInfoListener, RefreshTask and ErrorToast classes.
 */
public class Audioplayer_1580153977_07254bf99d extends BasePlayerActivity {
    String tagItemTitle;
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagComment;
    String tagItemUrl;
    boolean tagInfoRequested;
    /**
     * Holds the last recorded lookup error, which updateStatusBar shows. It is volatile, so a
     * write from another thread is visible to that read.
     */
    volatile String lastLoadMessage;

    static void handleLookupResult(Audioplayer_1580153977_07254bf99d screen, AudioItem item,
                                   LookupResult result) {
        screen.postLookupResult(result, new Audioplayer_1580153977_07254bf99d_TrackInfoListener(screen, item),
                new Audioplayer_1580153977_07254bf99d_RefreshTask(screen, item),
                new Audioplayer_1580153977_07254bf99d_ErrorToast(screen));
    }

    static void endTrackLookup(Audioplayer_1580153977_07254bf99d screen) {
        screen.endLookup();
    }

    static void updateTrackInfo(Audioplayer_1580153977_07254bf99d screen) {
        screen.showHeader();
    }

    static void updateStatusBar(Audioplayer_1580153977_07254bf99d screen) {
        screen.showStatus(screen.lastLoadMessage);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580153977_07254bf99d_LoadListener(this, item);
    }

    @Override
    String[] trackInfoFields() {
        // The item title comes first and the item location last, with the four tag fields between
        // them.
        return new String[]{tagItemTitle, tagTitle, tagArtist, tagAlbum, tagComment, tagItemUrl};
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1580153977_07254bf99d_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580153977_07254bf99d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580153977_07254bf99d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153977_07254bf99d_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
