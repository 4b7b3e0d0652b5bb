/*
 * Callback that finishes a track lookup. It closes the lookup dialog and fills the player's info
 * fields from the returned TrackInfo plus the audio item's title and description, then updates the
 * views and opens the track-info dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580154020_fdf177209f_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1580154020_fdf177209f player;
    final AudioItem audioItem;
    
    Audioplayer_1580154020_fdf177209f_TrackInfoListener(final Audioplayer_1580154020_fdf177209f player, final AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.player.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
        Audioplayer_1580154020_fdf177209f.endTrackLookup(this.player);
        this.player.infoTitle = this.audioItem.title;
        // A null TrackInfo leaves artist, album and year blank, giving the same display as
        // RefreshTask.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        }
        else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        // Comment and description never come from TrackInfo: the comment is always blank, and the
        // description comes from the audio item.
        this.player.infoComment = "";
        this.player.infoDescription = this.audioItem.description;
        Audioplayer_1580154020_fdf177209f.updateTrackInfo(this.player);
        this.player.trackInfoReady = true;
        // Runs after the info fields and updateTrackInfo are set, just before the dialog opens.
        Audioplayer_1580154020_fdf177209f.updateStatusBar(this.player);
        this.player.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
    }
}
