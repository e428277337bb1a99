/*
 * Stand-in for the Google Play services maps library, which no registry serves: a camera change
 * kept as data.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A change to a map's camera, made by {@link CameraUpdateFactory} and applied by the map's
 * moveCamera or animateCamera.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    /**
     * zoom is null when the update keeps the current zoom.
     */
    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target, zoom != null ? zoom : current.zoom);
    }
}
