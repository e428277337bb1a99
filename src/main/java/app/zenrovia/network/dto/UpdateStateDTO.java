package app.zenrovia.network.dto;

/**
 * Sets the state of an invitation, "accepted" or "declined".
 */
public class UpdateStateDTO {
    private String state;

    /**
     * Sent as given; nothing here checks that it is one of the two values.
     */
    public UpdateStateDTO(String state) {
        this.state = state;
    }
}
