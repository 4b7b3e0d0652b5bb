/*
 * Track info callback for one AudioItem: it closes the lookup dialog, ends the lookup, copies the
 * response's title, artist and album onto the activity along with the item's title and location,
 * then refreshes the headers and status bar and opens the track info dialog.
 */
package com.cymelin.belmirs;

final class AudioPlayerTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1580153671_9d91a041fd outer;
	final AudioItem item;
	
	AudioPlayerTrackInfoListener(final Audioplayer_1580153671_9d91a041fd outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo response) {
		outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		outer.endTrackInfoLookup();
		outer.infoName = item.title;
		// A null response still opens the dialog, with title, artist and album set to empty
		// strings.
		if (response != null) {
			outer.infoTitle = response.title;
			outer.infoArtist = response.artist;
			outer.infoAlbum = response.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoExtra = "";
		outer.infoLocation = item.location;
		outer.refreshHeaderTextViews();
		outer.showingTrackInfo = true;
		outer.updateStatusBar();
		outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
