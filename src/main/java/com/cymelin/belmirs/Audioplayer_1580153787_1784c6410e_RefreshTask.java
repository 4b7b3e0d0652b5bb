package com.cymelin.belmirs;

/**
 * Shows only title and url, with the other info fields cleared.
 */
final class Audioplayer_1580153787_1784c6410e_RefreshTask
implements Runnable
{
  final Audioplayer_1580153787_1784c6410e this$0;
  final AudioItem val$activeTrack;

  Audioplayer_1580153787_1784c6410e_RefreshTask(Audioplayer_1580153787_1784c6410e paramAudioplayer_1580153787_1784c6410e, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1580153787_1784c6410e;
    this.val$activeTrack = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1580153787_1784c6410e.access$5300(this.this$0);
    // Unlike the listener, this calls access$5500 before the info fields are set.
    Audioplayer_1580153787_1784c6410e.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$activeTrack.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoArtworkUrl = "";
    this.this$0.infoDetails = "";
    this.this$0.infoUrl = this.val$activeTrack.location;
    Audioplayer_1580153787_1784c6410e.access$5100(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
