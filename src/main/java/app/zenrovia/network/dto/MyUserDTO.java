package app.zenrovia.network.dto;

import java.util.List;

/**
 * Profile of the signed-in user, together with the chat password, the user's groups (each
 * carrying its members) and the contacts outside those groups.
 */
public class MyUserDTO extends UserDTO {
    /**
     * Null when the reply has no such key.
     */
    private String chatPassword;
    /**
     * Null rather than empty when the reply has no contacts key.
     */
    private List<UserDTO> contacts;

    public String getChatPassword() {
        return chatPassword;
    }

    public List<UserDTO> getContacts() {
        return contacts;
    }
}
