/*
 * Holds a login reply: a session key string and the user, whose ID sits inside an IdContainer and
 * is read as getUser().getId().
 */
package app.zenrovia.network.dto;

public class LoginResponseDTO {
    private String sessionKey;
    private IdContainer user;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Stays null until set, so check it before calling getId on it.
     */
    public IdContainer getUser() {
        return user;
    }

    public void setUser(IdContainer user) {
        this.user = user;
    }
}
