package com.cymelin.belmirs;

final class Audioplayer_1580153935_e5f35d43c6_RefreshTask implements Runnable {
	final Audioplayer_1580153935_e5f35d43c6 activity;
	final AudioItem item;

	Audioplayer_1580153935_e5f35d43c6_RefreshTask(
			Audioplayer_1580153935_e5f35d43c6 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		activity.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);

		Audioplayer_1580153935_e5f35d43c6.endTrackLookup(activity);

		Audioplayer_1580153935_e5f35d43c6.updateStatusBar(activity);

		// This shows the same dialog as a null track info in the TrackInfoListener: only the
		// item's title and artist, with all track fields blank.
		activity.itemTitle = item.title;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackExtra = "";
		activity.itemArtist = item.artist;
		Audioplayer_1580153935_e5f35d43c6.updateTrackFields(activity);
		activity.showTrackInfo = true;

		activity.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
