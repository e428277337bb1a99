package app.zenrovia.network.dto;

/**
 * Reply to a registration: the id of the new account and the session opened for it.
 */
public class RegistrationResponseDTO {
    /**
     * Boxed, so a missing id stays null instead of reading 0.
     */
    private Long id;
    /**
     * Null when the reply has no session key.
     */
    private SessionDTO session;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SessionDTO getSession() {
        return session;
    }

    public void setSession(SessionDTO session) {
        this.session = session;
    }
}
