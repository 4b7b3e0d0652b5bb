package com.cymelin.belmirs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; a duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1580153787_1784c6410e_ErrorToast
implements Runnable
{
  final Audioplayer_1580153787_1784c6410e this$0;

  Audioplayer_1580153787_1784c6410e_ErrorToast(Audioplayer_1580153787_1784c6410e paramAudioplayer_1580153787_1784c6410e)
  {
    this.this$0 = paramAudioplayer_1580153787_1784c6410e;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
