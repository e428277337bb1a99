package app.zenrovia.network.dto;

import java.util.List;

/**
 * A zenrovia sent to the user, with its sender and the availabilities it points to.
 */
public class WaevesDTO {
    private long id;
    /**
     * Boxed, so a missing key stays null; the primitive id reads 0 instead.
     */
    private Long senderId;
    private UserDTO sender;
    /**
     * Entries may be null; callers skip them.
     */
    private List<EventDTO> availabilities;

    public long getId() {
        return id;
    }

    /**
     * Returns senderId; sender holds the full profile when the reply includes it.
     */
    public Long getSender_id() {
        return senderId;
    }

    public UserDTO getSender() {
        return sender;
    }

    public List<EventDTO> getAvailabilities() {
        return availabilities;
    }
}
