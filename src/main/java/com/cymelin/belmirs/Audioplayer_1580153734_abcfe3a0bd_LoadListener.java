package com.cymelin.belmirs;

/**
 * Load listener bound to one item. It passes the result and that item to the outer class.
 */
final class Audioplayer_1580153734_abcfe3a0bd_LoadListener implements LookupTask.LoadListener {
	final Audioplayer_1580153734_abcfe3a0bd	this$0;
	final AudioItem item;

	Audioplayer_1580153734_abcfe3a0bd_LoadListener(Audioplayer_1580153734_abcfe3a0bd audioplayer_1580153734_abcfe3a0bd, AudioItem audioitem) {
		this$0 = audioplayer_1580153734_abcfe3a0bd;
		item = audioitem;
	}

	@Override
	public final void onResult(LookupResult loadresult) {
		Audioplayer_1580153734_abcfe3a0bd.access$3300(this$0, item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 replace statusMessage. Other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.statusMessage = s;
		}
	}
}
