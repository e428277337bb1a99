package app.zenrovia.network.dto;

import java.util.List;

/**
 * Invites the listed users to an event.
 */
public class CreateEventInvitationsDTO {
    private long eventId;
    /**
     * Later changes to the caller's list change what is sent.
     */
    private List<Long> userIds;

    /**
     * The list is kept by reference, not copied.
     */
    public CreateEventInvitationsDTO(long eventId, List<Long> userIds) {
        this.eventId = eventId;
        this.userIds = userIds;
    }
}
