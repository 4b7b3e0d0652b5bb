package com.cymelin.belmirs;

/**
 * Fills the player's info fields for one audio item, swapping dialog 3 for dialog 2.
 */
final class Audioplayer_1580154020_fdf177209f_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1580154020_fdf177209f player;
    final AudioItem audioItem;
    
    Audioplayer_1580154020_fdf177209f_TrackInfoListener(final Audioplayer_1580154020_fdf177209f audioplayer_1580154020_fdf177209f, final AudioItem audioItem) {
        this.player = audioplayer_1580154020_fdf177209f;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        this.player.removeDialog(3);
        Audioplayer_1580154020_fdf177209f.access$5300(this.player);
        this.player.infoTitle = this.audioItem.title;
        // With no info, the artist, album and year fields are blanked so values from an earlier
        // track do not show.
        if (ti != null) {
            this.player.infoArtist = ti.artist;
            this.player.infoAlbum = ti.album;
            this.player.infoYear = ti.year;
        }
        else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        // The comment is cleared in both cases; the description always comes from the audio item.
        this.player.infoComment = "";
        this.player.infoDescription = this.audioItem.description;
        Audioplayer_1580154020_fdf177209f.access$5100(this.player);
        // trackInfoReady is set before dialog 2 is shown.
        this.player.trackInfoReady = true;
        Audioplayer_1580154020_fdf177209f.access$5500(this.player);
        this.player.showDialog(2);
    }
}
