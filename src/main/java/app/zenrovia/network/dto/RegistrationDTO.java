package app.zenrovia.network.dto;

/**
 * Data of a new account, sent when registering without an avatar; birthday is yyyy-MM-dd text
 * and network the code the user entered, if any.
 */
public class RegistrationDTO {
    private String firstName;
    private String lastName;
    private String gender;
    /**
     * Must already be yyyy-MM-dd text; it is sent as given, not parsed or checked here.
     */
    private String birthday;
    private String email;
    private String password;
    /**
     * Null when no code was entered.
     */
    private String network;

    /**
     * Every field is set here, and there is no other constructor.
     */
    public RegistrationDTO(String firstName, String lastName, String gender, String birthday, String email, String password, String network) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.birthday = birthday;
        this.email = email;
        this.password = password;
        this.network = network;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
