package com.cymelin.belmirs;

/**
 * Receives the lookup outcome for one audio item and passes a result on to the player with that
 * item.
 */
final class Audioplayer_1580154020_fdf177209f_LoadListener implements LookupTask.LoadListener {
    final Audioplayer_1580154020_fdf177209f player;
    final AudioItem audioItem;
    
    Audioplayer_1580154020_fdf177209f_LoadListener(final Audioplayer_1580154020_fdf177209f audioplayer_1580154020_fdf177209f, final AudioItem audioItem) {
        this.player = audioplayer_1580154020_fdf177209f;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onError(final String item, final int e) {
        // Codes -3 and -1 record item as the player's lookupError. Other codes leave it unchanged.
        switch (e) {
            case -3: {
                this.player.lookupError = item;
            }
            case -1: {
                this.player.lookupError = item;
            }
            default: {
            }
        }
    }
    
    @Override
    public final void onResult(final LookupResult result) {
        Audioplayer_1580154020_fdf177209f.access$3300(this.player, this.audioItem, result);
    }
}
