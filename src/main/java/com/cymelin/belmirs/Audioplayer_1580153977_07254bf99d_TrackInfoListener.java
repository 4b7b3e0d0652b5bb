package com.cymelin.belmirs;

/**
 * Fills the owner's tag fields for one item and shows dialog 2. Title, artist and album come from
 * trackInfo, or blank when it is null.
 */
final class Audioplayer_1580153977_07254bf99d_TrackInfoListener
		implements TrackInfoListener {

	final AudioItem item;

	Audioplayer_1580153977_07254bf99d_TrackInfoListener(Audioplayer_1580153977_07254bf99d this$0, AudioItem item) {

		this.owner = this$0;
		this.item = item;
	}

	final Audioplayer_1580153977_07254bf99d owner;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);
		Audioplayer_1580153977_07254bf99d.access$5300(owner);

		owner.tagItemTitle = item.title;
		if (trackInfo != null) {
			owner.tagTitle = trackInfo.title;
			owner.tagArtist = trackInfo.artist;
			owner.tagAlbum = trackInfo.album;
		} else {
			owner.tagTitle = "";
			owner.tagArtist = "";
			owner.tagAlbum = "";
		}
		// The comment is always cleared, even when track info exists.
		owner.tagComment = "";
		owner.tagItemUrl = item.location;

		Audioplayer_1580153977_07254bf99d.access$5100(owner);

		owner.tagInfoRequested = true;
		Audioplayer_1580153977_07254bf99d.access$5500(owner);
		owner.showDialog(2);
	}
}
