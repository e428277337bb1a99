package app.zenrovia.network.dto;

/**
 * An invitation of a user to an event; state is null or "pending" while open, "accepted" once
 * taken up, and anything else counts as declined.
 */
public class EventInvitationDTO {
    private long id;
    /**
     * Boxed ids may be null, unlike the invitation's own primitive id.
     */
    private Long userId;
    private Long eventId;
    private UserDTO sender;
    /**
     * Compared as text; any value other than null, "pending" or "accepted" is a decline.
     */
    private String state;

    public long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getEventId() {
        return eventId;
    }

    public UserDTO getSender() {
        return sender;
    }

    public String getState() {
        return state;
    }
}
