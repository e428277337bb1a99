package app.zenrovia.network.dto;

/**
 * An invitation of a user to an event; state is null or "pending" while open, "accepted" once
 * taken up, and anything else counts as declined.
 */
public class EventInvitationDTO {
    private long id;
    private Long userId;
    private Long eventId;
    private UserDTO sender;
    private String state;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public UserDTO getSender() {
        return sender;
    }

    public void setSender(UserDTO sender) {
        this.sender = sender;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
