/*
 * Receives track info for one audio item, closes the lookup dialog, ends the lookup, copies the
 * title, artist and album into the owner's tag fields, then refreshes the status bar and shows the
 * track-info dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153977_07254bf99d_TrackInfoListener
		implements TrackInfoListener {

	final AudioItem item;

	Audioplayer_1580153977_07254bf99d_TrackInfoListener(Audioplayer_1580153977_07254bf99d owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	final Audioplayer_1580153977_07254bf99d owner;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Audioplayer_1580153977_07254bf99d.endTrackLookup(owner);

		owner.tagItemTitle = item.title;
		// A null result blanks title, artist and album, so the dialog still opens with the item's
		// own title and location.
		if (trackInfo != null) {
			owner.tagTitle = trackInfo.title;
			owner.tagArtist = trackInfo.artist;
			owner.tagAlbum = trackInfo.album;
		} else {
			owner.tagTitle = "";
			owner.tagArtist = "";
			owner.tagAlbum = "";
		}
		// The comment is cleared on every result, since TrackInfo supplies none here.
		owner.tagComment = "";
		owner.tagItemUrl = item.location;

		Audioplayer_1580153977_07254bf99d.updateTrackInfo(owner);

		owner.tagInfoRequested = true;
		Audioplayer_1580153977_07254bf99d.updateStatusBar(owner);
		owner.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
