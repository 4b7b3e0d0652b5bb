/*
 * Receives the outcome of a LookupTask for one item of the given activity. Results go to
 * handleLookupResult; errors are recorded in statusMessage only for ERROR_NO_TAGS or
 * ERROR_UNREADABLE.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153734_abcfe3a0bd_LoadListener implements LookupTask.LoadListener {
	final Audioplayer_1580153734_abcfe3a0bd	outer;
	final AudioItem item;

	Audioplayer_1580153734_abcfe3a0bd_LoadListener(Audioplayer_1580153734_abcfe3a0bd outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		Audioplayer_1580153734_abcfe3a0bd.handleLookupResult(outer, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == LookupTask.ERROR_NO_TAGS || code == LookupTask.ERROR_UNREADABLE) {
			outer.statusMessage = message;
		}
	}
}
