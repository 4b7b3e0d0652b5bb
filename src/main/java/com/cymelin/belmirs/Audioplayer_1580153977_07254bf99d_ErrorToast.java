/*
 * Runnable that closes the owner's lookup dialog and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

final class Audioplayer_1580153977_07254bf99d_ErrorToast
		implements Runnable {

	Audioplayer_1580153977_07254bf99d_ErrorToast(Audioplayer_1580153977_07254bf99d owner) {

		this.owner = owner;
	}

	final Audioplayer_1580153977_07254bf99d owner;

	@Override
	public final void run() {

		owner.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
