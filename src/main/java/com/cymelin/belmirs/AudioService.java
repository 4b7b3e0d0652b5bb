package com.cymelin.belmirs;

/**
 * Keeps the playlist the player plays from. The playlist managers hand it on as soon as they have
 * loaded or expanded one.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
