/*
 * Failure follow-up run on the UI thread: it closes the lookup progress dialog and shows a long
 * toast, leaving every track field as it was.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

final class Audioplayer_1580153885_624f93c1b8_ErrorToast implements Runnable {
    final Audioplayer_1580153885_624f93c1b8 owner;

    Audioplayer_1580153885_624f93c1b8_ErrorToast( Audioplayer_1580153885_624f93c1b8 activity ) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog( BasePlayerActivity.DIALOG_LOOKUP );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
