/*
 * Stand-in for the Google Play services maps library, which no registry serves: a plain builder.
 */
package com.google.android.gms.maps.model;

/**
 * Describes a marker before it is added to a map. Each setter returns this options object for
 * chaining; the anchor defaults to the bottom centre of the icon.
 */
public final class MarkerOptions {

    /**
     * Read as package fields here; the maps library's MarkerOptions exposes them through getters
     * such as getPosition.
     */
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * u and v are fractions of the icon's width and height, from its top left corner.
     */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
