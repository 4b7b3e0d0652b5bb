/*
 * Lookup callback bound to one AudioItem: a result is passed with that item to the activity's
 * handleTrackInfoResponse, while an error only stores the title on the activity; other error codes
 * are dropped silently.
 */
package com.cymelin.belmirs;

final class AudioPlayerLoadListener implements LookupTask.LoadListener {
	final Audioplayer_1580153671_9d91a041fd outer;
	final AudioItem item;
	
	AudioPlayerLoadListener(final Audioplayer_1580153671_9d91a041fd outer, final AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LookupResult lookupResult) {
		outer.handleTrackInfoResponse(item, lookupResult);		
	}
	
	@Override
	public final void onError(final String title, final int errorCode) {
		// only these two codes carry a title worth keeping
		if (errorCode == LookupTask.ERROR_NO_TAGS || errorCode == LookupTask.ERROR_UNREADABLE) {
			outer.lookupTitle = title;
		} 
	}
}
