/*
 * Runnable that closes the lookup progress dialog on the player activity and shows a long toast
 * saying track info could not be fetched.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

final class AudioPlayerErrorToast implements Runnable {
	final Audioplayer_1580153671_9d91a041fd outer;
	
	AudioPlayerErrorToast(final Audioplayer_1580153671_9d91a041fd outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
