/*
 * Receives one item's lookup outcome. A result is forwarded with that item to the screen, which
 * queues the matching follow-up. An error only records its text in lookupError, which the next
 * updateStatusBar shows.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153885_624f93c1b8_LoadListener implements LookupTask.LoadListener {
    final Audioplayer_1580153885_624f93c1b8 owner;
    final AudioItem item;

    Audioplayer_1580153885_624f93c1b8_LoadListener( Audioplayer_1580153885_624f93c1b8 activity, AudioItem audioItem ) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult( LookupResult result ) {
        Audioplayer_1580153885_624f93c1b8.handleLookupResult( owner, item, result );
    }

    @Override
    public final void onError( String errorText, int errorCode ) {
        // Only codes -3 and -1 keep their text; other errors are dropped without any change to the
        // owner.
        if ( errorCode == LookupTask.ERROR_NO_TAGS || errorCode == LookupTask.ERROR_UNREADABLE ) {
            owner.lookupError = errorText;
        }
    }
}
