package app.zenrovia.network.dto;

/**
 * A pending contact request addressed to the user, carrying the full sender.
 */
public class ContactInvitationDTO {
    private long id;
    private UserDTO sender;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public UserDTO getSender() {
        return sender;
    }

    public void setSender(UserDTO sender) {
        this.sender = sender;
    }
}
