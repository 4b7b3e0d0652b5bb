/*
 * A Runnable that dismisses the lookup dialog on the given activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.cymelin.belmirs;

import android.widget.Toast;

final class Audioplayer_1580153935_e5f35d43c6_ErrorToast implements Runnable {
	final Audioplayer_1580153935_e5f35d43c6 activity;

	Audioplayer_1580153935_e5f35d43c6_ErrorToast(
			Audioplayer_1580153935_e5f35d43c6 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {

		activity.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
