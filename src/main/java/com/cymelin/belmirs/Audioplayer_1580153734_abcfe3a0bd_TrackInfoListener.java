package com.cymelin.belmirs;

/**
 * Fills the info fields for one item, closes dialog 3 and opens dialog 2.
 */
final class Audioplayer_1580153734_abcfe3a0bd_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1580153734_abcfe3a0bd	this$0;
	final AudioItem item;

	Audioplayer_1580153734_abcfe3a0bd_TrackInfoListener(Audioplayer_1580153734_abcfe3a0bd audioplayer_1580153734_abcfe3a0bd, AudioItem audioitem) {
		this$0 = audioplayer_1580153734_abcfe3a0bd;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1580153734_abcfe3a0bd.access$5300(this$0);
		this$0.infoTitle = item.title;
		// A null trackinfo leaves artist, album and genre empty rather than null. The comment is
		// always empty.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = item.location;
		Audioplayer_1580153734_abcfe3a0bd.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1580153734_abcfe3a0bd.access$5500(this$0);
		this$0.showDialog(2);
	}
}
