/*
 * Carries one latitude and longitude pair, set in the constructor and not exposed by any getter.
 */
package app.zenrovia.network.dto;

public class EventRequestDTO {
    private double latitude, longitude;

    public EventRequestDTO(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
