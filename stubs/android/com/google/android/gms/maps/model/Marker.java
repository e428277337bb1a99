/*
 * Stand-in for the Google Play services maps library, which no registry serves: keeps what it was
 * given and draws nothing.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on a map, holding a copy of the options it was added with. Markers compare by
 * identity, so they can key maps.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private final boolean draggable;
    private BitmapDescriptor icon;
    private Collection<Marker> owner;

    /**
     * Created by the map's addMarker; owner is the map's marker list, which remove() leaves.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("A marker needs a position");
        }
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.draggable = options.draggable;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Takes the marker off its map. Calling it again, or after the map was cleared, does nothing.
     */
    public void remove() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", snippet=" + snippet + "}";
    }
}
