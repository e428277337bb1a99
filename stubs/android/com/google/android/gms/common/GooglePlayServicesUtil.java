/*
 * Stand-in for the Google Play services client library, which no registry serves: there is no
 * services package on the device to ask.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Questions about the Google Play services package on the device.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Returns the licence text of the services package, or null when it is not available. This
     * stand-in ships no third-party code of its own, so it is never available.
     */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}
