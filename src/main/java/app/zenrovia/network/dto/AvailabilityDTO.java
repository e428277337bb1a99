package app.zenrovia.network.dto;

/**
 * One availability of another user, naming the category the user is available for.
 */
public class AvailabilityDTO {
    /**
     * Primitive, so an absent value reads as 0 rather than null.
     */
    private long categoryId;

    public long getCategoryId() {
        return categoryId;
    }
}
