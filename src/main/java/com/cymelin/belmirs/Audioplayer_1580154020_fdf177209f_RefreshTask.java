package com.cymelin.belmirs;

/**
 * Fallback used without track info: only title and description come from the item, and the other
 * fields are blanked.
 */
final class Audioplayer_1580154020_fdf177209f_RefreshTask implements Runnable {
    final Audioplayer_1580154020_fdf177209f player;
    final AudioItem audioItem;
    
    Audioplayer_1580154020_fdf177209f_RefreshTask(final Audioplayer_1580154020_fdf177209f audioplayer_1580154020_fdf177209f, final AudioItem audioItem) {
        this.player = audioplayer_1580154020_fdf177209f;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1580154020_fdf177209f.access$5300(this.player);
        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are filled.
        Audioplayer_1580154020_fdf177209f.access$5500(this.player);
        this.player.infoTitle = this.audioItem.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.audioItem.description;
        Audioplayer_1580154020_fdf177209f.access$5100(this.player);
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
