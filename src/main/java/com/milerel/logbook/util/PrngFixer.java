package com.milerel.logbook.util;

/**
 * Fixes for the output of the default PRNG on old platforms (Android 4.3 and below). Later
 * platforms, the only ones the app runs on, need no fix, so nothing is done.
 */
public final class PrngFixer {

    private PrngFixer() {
    }

    /** Applies the fixes where the platform needs them */
    public static void apply() {
    }
}
