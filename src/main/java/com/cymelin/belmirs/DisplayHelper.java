package com.cymelin.belmirs;

import android.content.Context;

/**
 * The display settings the track grid adapts its columns to.
 */
public final class DisplayHelper {
    private DisplayHelper() {
    }

    static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width in pixels that the minimum number of columns is laid out for. */
    static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.reference_width);
    }
}
