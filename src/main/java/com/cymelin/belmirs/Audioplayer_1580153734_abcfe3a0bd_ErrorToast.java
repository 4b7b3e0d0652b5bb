/*
 * Error runnable handed to postLookupResult by its screen; it only closes the lookup dialog and
 * shows a long toast, leaving the screen's info fields and trackInfoReady unchanged.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure without opening dialog 2.
 */
final class Audioplayer_1580153734_abcfe3a0bd_ErrorToast
	implements Runnable {
	final Audioplayer_1580153734_abcfe3a0bd	outer;

	Audioplayer_1580153734_abcfe3a0bd_ErrorToast(Audioplayer_1580153734_abcfe3a0bd outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
