/*
 * Extends UserDTO with a current location, a list of availability entries and an Android Bitmap
 * avatar. Each sits behind a plain getter and setter with no checks.
 */
package app.zenrovia.network.dto;

import android.graphics.Bitmap;

import java.util.List;

public class UserAvailabilityDTO extends UserDTO {
    private LocationDTO currentLocation;
    private List<AvailabilityDTO> availabilities;
    /**
     * Holds an in-memory Android Bitmap. It stays null until setLoadedUserAvatar is called.
     */
    private Bitmap loadedUserAvatar;

    public LocationDTO getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(LocationDTO currentLocation) {
        this.currentLocation = currentLocation;
    }

    public List<AvailabilityDTO> getAvailabilities() {
        return availabilities;
    }

    public void setAvailabilities(List<AvailabilityDTO> availabilities) {
        this.availabilities = availabilities;
    }

    public Bitmap getLoadedUserAvatar() {
        return loadedUserAvatar;
    }

    public void setLoadedUserAvatar(Bitmap loadedUserAvatar) {
        this.loadedUserAvatar = loadedUserAvatar;
    }
}
