package app.zenrovia.network.dto;

import java.util.Date;

/**
 * A position of the user, sent when the location is published; radius is the fix's accuracy
 * in metres and locatedTime the time the fix was taken.
 */
public class LocationDTO {
    /**
     * Degrees: latitude from -90 to 90, longitude from -180 to 180.
     */
    private double latitude;
    private double longitude;
    /**
     * A whole number of metres; a fractional accuracy must be rounded before it is set.
     */
    private int radius;
    private Date locatedTime;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * radius and locatedTime have setters only; they are written for sending.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setLocatedTime(Date locatedTime) {
        this.locatedTime = locatedTime;
    }
}
