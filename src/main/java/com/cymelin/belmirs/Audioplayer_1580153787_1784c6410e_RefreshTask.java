/*
 * Closes the lookup dialog, ends the lookup and refreshes the status bar. It then fills the outer
 * info fields with only the item's title and location, sets the rest to empty strings, and shows
 * the track info dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153787_1784c6410e_RefreshTask
implements Runnable
{
  final Audioplayer_1580153787_1784c6410e outer;
  final AudioItem item;

  Audioplayer_1580153787_1784c6410e_RefreshTask(Audioplayer_1580153787_1784c6410e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
    Audioplayer_1580153787_1784c6410e.endTrackLookup(outer);
    // Unlike the listener, this calls updateStatusBar before the info fields are set.
    Audioplayer_1580153787_1784c6410e.updateStatusBar(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoArtworkUrl = "";
    outer.infoDetails = "";
    outer.infoUrl = item.location;
    Audioplayer_1580153787_1784c6410e.updateTrackInfo(outer);
    // The ready flag is set after updateTrackInfo and before the dialog opens.
    outer.trackInfoReady = true;
    outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
  }
}
