/*
 * Receives track info for one audio item, fills the outer object's track fields from it, and then
 * shows the track info dialog. Title and description always come from the item. Artist, album and
 * summary come from the info, or are blank when it is null. The comment is always blank.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153836_ba2c9e0930_TrackInfoListener implements TrackInfoListener {
    Audioplayer_1580153836_ba2c9e0930_TrackInfoListener(final Audioplayer_1580153836_ba2c9e0930 pOuter,
                                         final AudioItem pItem) {

        outer = pOuter;
        item = pItem;

    }

    /* package */
 final Audioplayer_1580153836_ba2c9e0930 outer;
    /* package */
 final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo pTrackInfo) {

        outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);

        Audioplayer_1580153836_ba2c9e0930.endTrackLookup(outer);
        outer.trackTitle = item.title;

        // A null result does not stop the flow: the fields are set to blank instead, so the track
        // info dialog still opens.
        if (pTrackInfo != null) {

            outer.trackArtist = pTrackInfo.artist;
            outer.trackAlbum = pTrackInfo.album;
            outer.trackSummary = pTrackInfo.summary;

        } else {

            outer.trackArtist = outer.trackAlbum = outer.trackSummary = "";

        }

        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1580153836_ba2c9e0930.updateTrackInfo(outer);
        // Set after every field is filled and before updateStatusBar and showDialog(2).
        outer.trackInfoReady = true;
        Audioplayer_1580153836_ba2c9e0930.updateStatusBar(outer);
        outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);

    }
}
