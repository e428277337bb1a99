package app.zenrovia.network.dto;

/**
 * Field names are the JSON keys sent: newPassword is the password to set and password the
 * current one, which confirms the change.
 */
public class ChangePasswordDTO {
    private String newPassword;
    private String password;

    /**
     * New password first, then the current one; swapping the arguments sends the current password
     * as the new one.
     */
    public ChangePasswordDTO(String newPassword, String currentPassword) {
        this.newPassword = newPassword;
        this.password = currentPassword;
    }
}
