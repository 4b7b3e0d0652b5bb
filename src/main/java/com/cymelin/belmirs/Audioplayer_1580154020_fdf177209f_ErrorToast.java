/*
 * Runnable that closes the lookup dialog and shows a long toast saying track info could not be
 * fetched. It touches Activity dialogs, so it must run on the UI thread.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

final class Audioplayer_1580154020_fdf177209f_ErrorToast implements Runnable {
    final Audioplayer_1580154020_fdf177209f player;
    
    Audioplayer_1580154020_fdf177209f_ErrorToast(final Audioplayer_1580154020_fdf177209f player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
