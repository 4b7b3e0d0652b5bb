/*
 * A lookup callback bound to one activity and audio item. Results go to the activity's static
 * handleLookupResult.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153935_e5f35d43c6_LoadListener implements
		LookupTask.LoadListener {
	final Audioplayer_1580153935_e5f35d43c6 activity;
	final AudioItem item;

	Audioplayer_1580153935_e5f35d43c6_LoadListener(Audioplayer_1580153935_e5f35d43c6 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {

		Audioplayer_1580153935_e5f35d43c6.handleLookupResult(activity, item, result);
	}

	@Override
	public final void onError(String error, int code) {

		// Only no-tags and unreadable errors store their message on the activity. All other error
		// codes are ignored.
		if (code == LookupTask.ERROR_NO_TAGS || code == LookupTask.ERROR_UNREADABLE) {

			activity.errorMessage = error;

		}
	}
}
