package com.cymelin.belmirs;

/**
 * Fills the track info fields from the lookup result, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1580153787_1784c6410e_TrackInfoListener
implements TrackInfoListener
{
  final Audioplayer_1580153787_1784c6410e this$0;
  final AudioItem val$activeTrack;

  Audioplayer_1580153787_1784c6410e_TrackInfoListener(Audioplayer_1580153787_1784c6410e paramAudioplayer_1580153787_1784c6410e, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1580153787_1784c6410e;
    this.val$activeTrack = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1580153787_1784c6410e.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$activeTrack.title;
    // A null result sets empty strings, not null, so no values from the previous track are left
    // behind.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoArtworkUrl = paramTrackInfo.artworkUrl;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoArtworkUrl = "";
    }
    this.this$0.infoDetails = "";
    this.this$0.infoUrl = this.val$activeTrack.location;
    Audioplayer_1580153787_1784c6410e.access$5100(this.this$0);
    // trackInfoReady is set before access$5500 runs and before dialog 2 is shown.
    this.this$0.trackInfoReady = true;
    Audioplayer_1580153787_1784c6410e.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
