/*
 * Stand-in for the Google Play services maps library, which no registry serves: a plain value
 * class.
 */
package com.google.android.gms.maps.model;

/**
 * Where a map's camera points: the centre of the view and its zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
