/*
 * Receives the outcome of a LookupTask for a single audio item. Errors store the message on the
 * player for certain codes, and results go to the player's static handleLookupResult together with
 * the captured item.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580154020_fdf177209f_LoadListener implements LookupTask.LoadListener {
    final Audioplayer_1580154020_fdf177209f player;
    final AudioItem audioItem;
    
    Audioplayer_1580154020_fdf177209f_LoadListener(final Audioplayer_1580154020_fdf177209f player, final AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Codes -3 and -1 record the message as the player's lookupError. Other codes leave it
        // unchanged.
        switch (code) {
            // There are no breaks, so the first case falls into the second, which stores the same
            // message again, and then into the empty default.
            case LookupTask.ERROR_NO_TAGS: {
                this.player.lookupError = message;
            }
            case LookupTask.ERROR_UNREADABLE: {
                this.player.lookupError = message;
            }
            default: {
            }
        }
    }
    
    @Override
    public final void onResult(final LookupResult result) {
        // The item captured at construction is passed along, so the result stays tied to the track
        // that started the lookup.
        Audioplayer_1580154020_fdf177209f.handleLookupResult(this.player, this.audioItem, result);
    }
}
