package com.cymelin.belmirs;

/**
 * Fallback that opens dialog 2 with only the title and location. Unlike the TrackInfoListener
 * path, access$5500 runs before the fields are set.
 */
final class Audioplayer_1580153734_abcfe3a0bd_RefreshTask
	implements Runnable {
	final Audioplayer_1580153734_abcfe3a0bd	this$0;
	final AudioItem item;

	Audioplayer_1580153734_abcfe3a0bd_RefreshTask(Audioplayer_1580153734_abcfe3a0bd audioplayer_1580153734_abcfe3a0bd, AudioItem audioitem) {
		this$0 = audioplayer_1580153734_abcfe3a0bd;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1580153734_abcfe3a0bd.access$5300(this$0);
		Audioplayer_1580153734_abcfe3a0bd.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = item.location;
		Audioplayer_1580153734_abcfe3a0bd.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
