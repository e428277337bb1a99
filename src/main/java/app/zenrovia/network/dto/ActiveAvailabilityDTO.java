package app.zenrovia.network.dto;

/**
 * One category the user is currently marked available for; id is the category id.
 */
public class ActiveAvailabilityDTO {
    /**
     * Boxed, so null can stand for a missing id; unboxing it needs a check.
     */
    private Long id;

    public Long getId() {
        return id;
    }
}
