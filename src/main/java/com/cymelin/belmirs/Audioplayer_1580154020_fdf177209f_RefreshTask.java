/*
 * Runnable that ends a track lookup without tag data. It closes the lookup dialog, fills the
 * player's info fields from the audio item's title and description only, and opens the track-info
 * dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580154020_fdf177209f_RefreshTask implements Runnable {
    final Audioplayer_1580154020_fdf177209f player;
    final AudioItem audioItem;
    
    Audioplayer_1580154020_fdf177209f_RefreshTask(final Audioplayer_1580154020_fdf177209f player, final AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
        Audioplayer_1580154020_fdf177209f.endTrackLookup(this.player);
        // Unlike the TrackInfoListener path, updateStatusBar runs here before the fields are
        // filled.
        Audioplayer_1580154020_fdf177209f.updateStatusBar(this.player);
        this.player.infoTitle = this.audioItem.title;
        // Artist, album, year and comment are blanked so that values from an earlier lookup on the
        // same player do not show.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.audioItem.description;
        Audioplayer_1580154020_fdf177209f.updateTrackInfo(this.player);
        // The ready flag is set only after updateTrackInfo has the new fields, and just before the
        // dialog opens.
        this.player.trackInfoReady = true;
        this.player.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
    }
}
