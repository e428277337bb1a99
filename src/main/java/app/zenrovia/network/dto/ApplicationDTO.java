package app.zenrovia.network.dto;

/**
 * A request by a user to take part in an event, as listed in the notifications or returned
 * after an update.
 */
public class ApplicationDTO {
    /**
     * The id is primitive and defaults to 0, while userId and eventId are boxed and may be null.
     */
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

    public Long getUserId() {
        return userId;
    }

    public Long getEventId() {
        return eventId;
    }

    public Boolean getAccepted() {
        return accepted;
    }
}
