package app.zenrovia.network.dto;

import java.util.List;

/**
 * Profile of the signed-in user, together with the chat password, the user's groups and the
 * contacts outside those groups.
 */
public class MyUserDTO {
    private Long id;
    private String firstName;
    private String lastName;
    private String gender;
    /**
     * Sent and received as yyyy-MM-dd text.
     */
    private String birthday;
    private Integer age;
    private String avatarUrl;
    /**
     * May come without the "@host" part; the local record completes it.
     */
    private String jabberId;
    private String chatPassword;
    private Double reliability;
    /**
     * Null when the key is absent; each group carries its members.
     */
    private List<GroupDTO> groups;
    private List<UserDTO> contacts;

    public Long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public Integer getAge() {
        return age;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getJabberId() {
        return jabberId;
    }

    public String getChatPassword() {
        return chatPassword;
    }

    public Double getReliability() {
        return reliability;
    }

    public List<GroupDTO> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupDTO> groups) {
        this.groups = groups;
    }

    public List<UserDTO> getContacts() {
        return contacts;
    }
}
