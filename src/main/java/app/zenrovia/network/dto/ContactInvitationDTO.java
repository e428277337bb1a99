package app.zenrovia.network.dto;

/**
 * A pending contact request addressed to the user, carrying the full sender.
 */
public class ContactInvitationDTO {
    /**
     * Id of the request itself, not of the sender; the sender's id is inside sender.
     */
    private long id;
    private UserDTO sender;

    public long getId() {
        return id;
    }

    public UserDTO getSender() {
        return sender;
    }
}
