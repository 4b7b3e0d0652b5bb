package com.cymelin.belmirs;

/**
 * Fallback that opens dialog 2 with only the title and location. Unlike the TrackInfoListener
 * path, updateStatusBar runs before the fields are set.
 */
final class Audioplayer_1580153734_abcfe3a0bd_RefreshTask
	implements Runnable {
	final Audioplayer_1580153734_abcfe3a0bd	outer;
	final AudioItem item;

	Audioplayer_1580153734_abcfe3a0bd_RefreshTask(Audioplayer_1580153734_abcfe3a0bd outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Audioplayer_1580153734_abcfe3a0bd.endTrackLookup(outer);
		Audioplayer_1580153734_abcfe3a0bd.updateStatusBar(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1580153734_abcfe3a0bd.updateTrackInfo(outer);
		outer.trackInfoReady = true;
		outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
