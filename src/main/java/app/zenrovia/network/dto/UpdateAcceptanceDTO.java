package app.zenrovia.network.dto;

/**
 * Accepts (true) or rejects (false) a participation or contact request.
 */
public class UpdateAcceptanceDTO {
    /**
     * A primitive, so it is always sent, as false when rejecting.
     */
    private boolean accepted;

    public UpdateAcceptanceDTO(boolean accepted) {
        this.accepted = accepted;
    }
}
