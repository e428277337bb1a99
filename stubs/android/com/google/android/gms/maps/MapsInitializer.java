/*
 * Stand-in for the Google Play services maps library, which no registry serves: nothing to
 * prepare.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the maps classes before use. This stand-in's factories need no set-up, so the call
 * does nothing.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
