/*
 * Stand-in for the Google Play services location library, which no registry serves: a plain
 * request value read by the stand-in LocationClient.
 */
package com.google.android.gms.location;

/**
 * How often and how precisely location updates are wanted. The priority picks the provider the
 * client listens to; the interval and smallest displacement are passed to the LocationManager,
 * and fixes closer together than the fastest interval are dropped.
 */
public final class LocationRequest {

    /** Satellite precision: the GPS provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** Block-level precision: the network provider. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    /** City-level precision: the network provider. */
    public static final int PRIORITY_LOW_POWER = 104;
    /** No fixes of its own, only those other requests cause: the passive provider. */
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    /**
     * The library defaults this to 10 minutes and, until it is set, follows setInterval at a
     * sixth. Here it stays 0, so no fix is dropped.
     */
    private long fastestInterval = 0L;
    private float smallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    /**
     * millis is the wanted time between updates.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.interval = millis;
        return this;
    }

    /**
     * millis is the shortest time allowed between two delivered updates.
     */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.fastestInterval = millis;
        return this;
    }

    /**
     * meters is the distance the device must move before the next update.
     */
    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("invalid displacement: " + meters);
        }
        this.smallestDisplacement = meters;
        return this;
    }

    int getPriority() {
        return priority;
    }

    long getInterval() {
        return interval;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
