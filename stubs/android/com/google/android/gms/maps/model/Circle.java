/*
 * Stand-in for the Google Play services maps library, which no registry serves: a type only.
 */
package com.google.android.gms.maps.model;

/**
 * A circle drawn on a map. The app only declares a field of this type and never adds one, so
 * nothing creates instances.
 */
public final class Circle {

    private Circle() {
    }
}
