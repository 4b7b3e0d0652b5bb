/*
 * Follow-up for a lookup that returned no track info. It swaps the progress dialog for the info
 * dialog, showing the item's title and location with the other four fields blank. The status line
 * is set first, from whatever lookupError holds at that moment.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153885_624f93c1b8_RefreshTask implements Runnable {
    final Audioplayer_1580153885_624f93c1b8 owner;
    final AudioItem item;

    Audioplayer_1580153885_624f93c1b8_RefreshTask( Audioplayer_1580153885_624f93c1b8 activity, AudioItem audioItem ) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog( BasePlayerActivity.DIALOG_LOOKUP );
        Audioplayer_1580153885_624f93c1b8.endTrackLookup( owner );
        Audioplayer_1580153885_624f93c1b8.updateStatusBar( owner );
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.location;
        Audioplayer_1580153885_624f93c1b8.updateTrackInfo( owner );
        owner.trackInfoReady = true;
        owner.showDialog( BasePlayerActivity.DIALOG_TRACK_INFO );
    }
}
