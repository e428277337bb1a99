package app.zenrovia.network.dto;

/**
 * Reports that a user did not show up at an event.
 */
public class ReliabilityReportDTO {
    private long userId;
    private long eventId;

    /**
     * Both ids are required, since there is no empty constructor.
     */
    public ReliabilityReportDTO(long userId, long eventId) {
        this.userId = userId;
        this.eventId = eventId;
    }
}
