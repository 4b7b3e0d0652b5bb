package com.cymelin.belmirs;

final class Audioplayer_1580153836_ba2c9e0930_RefreshTask implements Runnable {
    Audioplayer_1580153836_ba2c9e0930_RefreshTask(final Audioplayer_1580153836_ba2c9e0930 pOuter,
                                         final AudioItem pItem) {

        outer = pOuter;
        item = pItem;

    }

    /* package */
 final Audioplayer_1580153836_ba2c9e0930 outer;
    /* package */
 final AudioItem item;

    @Override
    public final void run() {

        // Same steps as the lookup callback, but with every looked-up field blank. Here
        // updateStatusBar runs before the fields are filled and before trackInfoReady is set.
        outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);

        Audioplayer_1580153836_ba2c9e0930.endTrackLookup(outer);
        Audioplayer_1580153836_ba2c9e0930.updateStatusBar(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = outer.trackAlbum = outer.trackSummary = outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1580153836_ba2c9e0930.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);

    }
}
