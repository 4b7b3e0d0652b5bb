/*
 * Handles a track-info result for one AudioItem. It closes the lookup dialog, ends the lookup, and
 * fills the outer info fields with the item's title and location plus the artist, album and
 * artwork URL from trackInfo. It then sets trackInfoReady, refreshes the status bar and shows the
 * track info dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153787_1784c6410e_TrackInfoListener
implements TrackInfoListener
{
  final Audioplayer_1580153787_1784c6410e outer;
  final AudioItem item;

  Audioplayer_1580153787_1784c6410e_TrackInfoListener(Audioplayer_1580153787_1784c6410e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
    Audioplayer_1580153787_1784c6410e.endTrackLookup(outer);
    outer.infoTitle = item.title;
    // With null trackInfo the fields are set to empty strings, so values from an earlier track are
    // not left showing.
    if (trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoArtworkUrl = trackInfo.artworkUrl;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoArtworkUrl = "";
    }
    outer.infoDetails = "";
    outer.infoUrl = item.location;
    Audioplayer_1580153787_1784c6410e.updateTrackInfo(outer);
    // trackInfoReady is set before updateStatusBar runs and before dialog 2 is shown.
    outer.trackInfoReady = true;
    Audioplayer_1580153787_1784c6410e.updateStatusBar(outer);
    outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
  }
}
