/*
 * Receives track info for one item and shows it in the activity. It first removes the lookup
 * dialog and ends the lookup, then fills the info fields from the item and trackInfo. Finally it
 * runs updateTrackInfo, marks the info ready, updates the status bar and opens the track info
 * dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153734_abcfe3a0bd_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1580153734_abcfe3a0bd	outer;
	final AudioItem item;

	Audioplayer_1580153734_abcfe3a0bd_TrackInfoListener(Audioplayer_1580153734_abcfe3a0bd outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Audioplayer_1580153734_abcfe3a0bd.endTrackLookup(outer);
		outer.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null. The comment is
		// always empty.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1580153734_abcfe3a0bd.updateTrackInfo(outer);
		outer.trackInfoReady = true;
		Audioplayer_1580153734_abcfe3a0bd.updateStatusBar(outer);
		outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
