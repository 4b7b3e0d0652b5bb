/*
 * Runnable that ends a failed track lookup on screen: it removes the lookup dialog held by the
 * outer object, then shows a long toast, using that object as the context.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

final class Audioplayer_1580153836_ba2c9e0930_ErrorToast implements Runnable {
    Audioplayer_1580153836_ba2c9e0930_ErrorToast(final Audioplayer_1580153836_ba2c9e0930 pOuter) {

        outer = pOuter;

    }

    /* package */
 final Audioplayer_1580153836_ba2c9e0930 outer;

    @Override
    public final void run() {


        outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);

        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }
}
