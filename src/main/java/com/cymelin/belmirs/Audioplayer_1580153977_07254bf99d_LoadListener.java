/*
 * Lookup-task listener for one audio item: a result goes to the owner's handleLookupResult with
 * that item, and some errors are kept as the owner's last load message.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153977_07254bf99d_LoadListener
		implements LookupTask.LoadListener {

	final AudioItem item;

	Audioplayer_1580153977_07254bf99d_LoadListener(Audioplayer_1580153977_07254bf99d owner,
										 AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	final Audioplayer_1580153977_07254bf99d owner;

	@Override
	public final void onResult(LookupResult result) {

		Audioplayer_1580153977_07254bf99d.handleLookupResult(owner, item, result);
	}

	@Override
	public final void onError(String message, int code) {

		// Only the no-tags and unreadable codes are recorded; any other error code leaves
		// lastLoadMessage as it was.
		if (code == LookupTask.ERROR_NO_TAGS || code == LookupTask.ERROR_UNREADABLE) {
			owner.lastLoadMessage = message;
		}
	}
}
