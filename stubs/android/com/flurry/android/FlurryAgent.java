/*
 * Stand-in for the Flurry analytics SDK, which no registry serves: records nothing.
 */
package com.flurry.android;

import android.content.Context;

/**
 * The analytics calls the app makes; each one is accepted and dropped, so no session is kept and
 * no event leaves the device.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void logEvent(String eventName) {
    }
}
