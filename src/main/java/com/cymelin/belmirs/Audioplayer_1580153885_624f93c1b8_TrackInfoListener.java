/*
 * Receives the result of a track lookup for one audio item and fills the activity's track fields
 * from it. Title and path always come from the item. Artist, album and genre come from the lookup,
 * or are blank when it returns nothing. The lookup dialog is closed first and the track info
 * dialog is shown last.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153885_624f93c1b8_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1580153885_624f93c1b8 owner;
    final AudioItem item;

    Audioplayer_1580153885_624f93c1b8_TrackInfoListener( Audioplayer_1580153885_624f93c1b8 activity, AudioItem audioItem ) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        owner.removeDialog( BasePlayerActivity.DIALOG_LOOKUP );
        Audioplayer_1580153885_624f93c1b8.endTrackLookup( owner );
        owner.trackTitle = item.title;
        if ( trackInfo != null ) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.location;
        Audioplayer_1580153885_624f93c1b8.updateTrackInfo( owner );
        // Set after the track fields are filled and updateTrackInfo has run, and before the status
        // bar is refreshed.
        owner.trackInfoReady = true;
        Audioplayer_1580153885_624f93c1b8.updateStatusBar( owner );
        owner.showDialog( BasePlayerActivity.DIALOG_TRACK_INFO );
    }
}
