/*
 * A track-info callback for one audio item. It ends the lookup, fills the activity's item and
 * track fields, updates the status bar and opens the track-info dialog.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153935_e5f35d43c6_TrackInfoListener implements
		TrackInfoListener {
	final Audioplayer_1580153935_e5f35d43c6 activity;
	final AudioItem item;

	Audioplayer_1580153935_e5f35d43c6_TrackInfoListener(
			Audioplayer_1580153935_e5f35d43c6 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Dialog 3 is removed before dialog 2 opens. Every field is set below, so nothing from an
		// earlier track survives.
		activity.removeDialog(BasePlayerActivity.DIALOG_LOOKUP);
		Audioplayer_1580153935_e5f35d43c6.endTrackLookup(activity);

		activity.itemTitle = item.title;

		// When info is null, the three track fields are blanked, while the item title and artist
		// still come from the item.
		if (info != null) {

			activity.trackTitle = info.title;
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;

		} else {

			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";

		}
		// The extra field is always cleared, whether or not info was given.
		activity.trackExtra = "";
		activity.itemArtist = item.artist;

		Audioplayer_1580153935_e5f35d43c6.updateTrackFields(activity);
		activity.showTrackInfo = true;

		// The status bar is refreshed after the fields are set and after the lookup has ended,
		// just before the dialog is shown.
		Audioplayer_1580153935_e5f35d43c6.updateStatusBar(activity);
		activity.showDialog(BasePlayerActivity.DIALOG_TRACK_INFO);
	}
}
