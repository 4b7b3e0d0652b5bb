package com.cymelin.belmirs;

/**
 * Load listener tied to one track, so the result is handed over together with the track it was
 * requested for.
 */
final class Audioplayer_1580153787_1784c6410e_LoadListener
implements LookupTask.LoadListener
{
  final Audioplayer_1580153787_1784c6410e this$0;
  final AudioItem val$activeTrack;

  Audioplayer_1580153787_1784c6410e_LoadListener(Audioplayer_1580153787_1784c6410e paramAudioplayer_1580153787_1784c6410e, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1580153787_1784c6410e;
    this.val$activeTrack = paramAudioItem;
  }

  @Override
  public final void onResult(LookupResult paramLookupResult)
  {
    Audioplayer_1580153787_1784c6410e.access$3300(this.this$0, this.val$activeTrack, paramLookupResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their message. Any other error code is dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lookupError = paramString;
  }
}
