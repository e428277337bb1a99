package app.zenrovia.network.dto;

/**
 * A request by a user to take part in an event, as listed in the notifications or returned
 * after an update.
 */
public class ApplicationDTO {
    private long id;
    private Long userId;
    private Long eventId;
    /**
     * Tri-state: null while the request is pending, true once accepted, false once rejected.
     */
    private Boolean accepted;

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

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }
}
