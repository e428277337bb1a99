package app.zenrovia.network.dto;

/**
 * Credentials sent to open a session; email is the account name.
 */
public class LoginDTO {
    private String email;
    private String password;

    /**
     * Both values are stored as given; nothing here trims or checks them.
     */
    public LoginDTO(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
