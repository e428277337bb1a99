package app.zenrovia.network.dto;

/**
 * Names the account, by its email address, whose password is to be reset.
 */
public class EmailDTO {
    /**
     * No getter; only serialized.
     */
    private String email;

    public EmailDTO(String email) {
        this.email = email;
    }
}
