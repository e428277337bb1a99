/*
 * Pairs a new email with the account password. Both are final, set once in the constructor, and
 * have no getters.
 */
package app.zenrovia.network.dto;

public class ChangeEmailDTO {

    private final String email;    // New email
    private final String password; // Corresponding account's password

    public ChangeEmailDTO(String newEmail, String password) {
        this.email = newEmail;
        this.password = password;
    }

}
