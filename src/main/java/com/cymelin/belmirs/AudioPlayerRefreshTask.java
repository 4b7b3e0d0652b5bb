/*
 * Runnable that closes the lookup dialog, ends the lookup, and opens the track info dialog showing
 * only the item's title and location, with the title, artist, album and extra fields blanked.
 */
package com.cymelin.belmirs;

final class AudioPlayerRefreshTask implements Runnable {
	final Audioplayer_1580153671_9d91a041fd outer;
	final AudioItem item;
	
	AudioPlayerRefreshTask(final Audioplayer_1580153671_9d91a041fd outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		outer.endTrackInfoLookup();
		outer.updateStatusBar();
		outer.infoName = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoExtra = "";
		outer.infoLocation = item.location;
		outer.refreshHeaderTextViews();
		outer.showingTrackInfo = true;
		outer.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
