/*
 * Runnable that closes the lookup dialog and ends the track lookup, then fills the owner's tag
 * fields from the item alone and opens the track-info dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153977_07254bf99d_RefreshTask
		implements Runnable {

	final AudioItem item;

	Audioplayer_1580153977_07254bf99d_RefreshTask(Audioplayer_1580153977_07254bf99d owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	final Audioplayer_1580153977_07254bf99d owner;

	@Override
	public final void run() {

		owner.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Audioplayer_1580153977_07254bf99d.endTrackLookup(owner);

		Audioplayer_1580153977_07254bf99d.updateStatusBar(owner);

		owner.tagItemTitle = item.title;

		// Tag fields are blanked so the dialog shows only the item's title and location, with no
		// values left from an earlier lookup.
		owner.tagTitle = "";
		owner.tagArtist = "";
		owner.tagAlbum = "";
		owner.tagComment = "";
		owner.tagItemUrl = item.location;

		Audioplayer_1580153977_07254bf99d.updateTrackInfo(owner);

		// The flag is set before showDialog, so it is already true when the dialog is built.
		owner.tagInfoRequested = true;
		owner.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
