package app.zenrovia.network.dto;

/**
 * Session opened for a newly registered user; sessionKey is sent with every later request.
 */
public class SessionDTO {
    private String sessionKey;
    /**
     * Kept as the server's text; this class has no getter for it.
     */
    private String state;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setState(String state) {
        this.state = state;
    }
}
