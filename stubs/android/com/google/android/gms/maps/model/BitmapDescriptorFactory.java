/*
 * Stand-in for the Google Play services maps library, which no registry serves: wraps bitmaps
 * as they are.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Turns images into marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        // Works before any map initialization, unlike Play services.
        return new BitmapDescriptor(image);
    }

    /**
     * The map's own pin: a descriptor with no bitmap.
     */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }
}
