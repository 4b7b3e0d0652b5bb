package com.cymelin.belmirs;

import android.content.Intent;

/**
 * A player screen on its own playlist manager; its lookups report to the classes $16 to $19 that
 * carry its name.
 */
public class Audioplayer_1580153977_07254bf99d extends BasePlayerActivity {
    String tagItemTitle;
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagComment;
    String tagItemUrl;
    boolean tagInfoRequested;
    volatile String lastLoadMessage;

    static void access$3300(Audioplayer_1580153977_07254bf99d screen, AudioItem item,
                            LookupResult result) {
        screen.postLookupResult(result, new Audioplayer_1580153977_07254bf99d$17(screen, item),
                new Audioplayer_1580153977_07254bf99d$18(screen, item),
                new Audioplayer_1580153977_07254bf99d$19(screen));
    }

    static void access$5300(Audioplayer_1580153977_07254bf99d screen) {
        screen.endLookup();
    }

    static void access$5100(Audioplayer_1580153977_07254bf99d screen) {
        screen.showHeader();
    }

    static void access$5500(Audioplayer_1580153977_07254bf99d screen) {
        screen.showStatus(screen.lastLoadMessage);
    }

    @Override
    LookupTask.LoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1580153977_07254bf99d$16(this, item);
    }

    @Override
    String[] trackInfoFields() {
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
