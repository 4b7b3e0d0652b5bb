/*
 * Callback for a lookup task, bound to one outer object and one audio item. A result is passed
 * with both of them to a static handler on the outer class. An error only records its message, and
 * only for the no-tags and unreadable codes.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153836_ba2c9e0930_LoadListener implements LookupTask.LoadListener {
    Audioplayer_1580153836_ba2c9e0930_LoadListener(final Audioplayer_1580153836_ba2c9e0930 pOuter,
                                         final AudioItem pItem) {
        outer = pOuter;
        item = pItem;
    }

    /* package */
 final Audioplayer_1580153836_ba2c9e0930 outer;
    /* package */
 final AudioItem item;

    @Override
    public final void onResult(final LookupResult pLookupResult) {

            Audioplayer_1580153836_ba2c9e0930.handleLookupResult(outer, item,
                    pLookupResult);

        }

    @Override
    public final void onError(final String pErrorMessage,
                              final int pErrorCode) {

        // Any other error code leaves lookupError unchanged, so a message stored earlier stays in
        // place.
        switch (pErrorCode) {

            case LookupTask.ERROR_NO_TAGS:
            case LookupTask.ERROR_UNREADABLE:

                outer.lookupError = pErrorMessage;

                break;

            default:

                // don't report anything

                break;

        }

    }
}
