package app.zenrovia.network.dto;

/**
 * Asks to take part in an event.
 */
public class ApplicationRequestDTO {
    /**
     * The only field, so it is the whole request; there is no getter.
     */
    private long eventId;

    public ApplicationRequestDTO(long eventId) {
        this.eventId = eventId;
    }
}
