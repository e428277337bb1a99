/*
 * Offers getters only; its primitive coordinates read 0.0, not null, when unset, so a missing
 * position looks like one at 0,0.
 */
package app.zenrovia.network.dto;

/**
 * A place the user saved under a label.
 */
public class FavoriteLocationDTO {
    private long id;
    private String label;
    private double latitude;
    private double longitude;

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
