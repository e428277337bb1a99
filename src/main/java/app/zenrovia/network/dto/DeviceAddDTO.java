package app.zenrovia.network.dto;

/**
 * Registers this device's push registration id with the server.
 */
public class DeviceAddDTO {
    /**
     * No getter; only serialized.
     */
    private String registrationId;

    public DeviceAddDTO(String registrationId) {
        this.registrationId = registrationId;
    }
}
