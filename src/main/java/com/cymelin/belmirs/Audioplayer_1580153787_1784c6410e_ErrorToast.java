/*
 * Error runnable handed to postLookupResult by its screen; it only closes the lookup dialog and
 * shows a long toast, leaving the info fields and trackInfoReady unchanged.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1580153787_1784c6410e_ErrorToast
implements Runnable
{
  final Audioplayer_1580153787_1784c6410e outer;

  Audioplayer_1580153787_1784c6410e_ErrorToast(Audioplayer_1580153787_1784c6410e outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
