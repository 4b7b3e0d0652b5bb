package com.cymelin.belmirs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure without opening dialog 2.
 */
final class Audioplayer_1580153734_abcfe3a0bd_ErrorToast
	implements Runnable {
	final Audioplayer_1580153734_abcfe3a0bd	this$0;

	Audioplayer_1580153734_abcfe3a0bd_ErrorToast(Audioplayer_1580153734_abcfe3a0bd audioplayer_1580153734_abcfe3a0bd) {
		this$0 = audioplayer_1580153734_abcfe3a0bd;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
