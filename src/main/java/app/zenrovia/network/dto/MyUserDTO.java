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

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getJabberId() {
        return jabberId;
    }

    public void setJabberId(String jabberId) {
        this.jabberId = jabberId;
    }

    public String getChatPassword() {
        return chatPassword;
    }

    public void setChatPassword(String chatPassword) {
        this.chatPassword = chatPassword;
    }

    public Double getReliability() {
        return reliability;
    }

    public void setReliability(Double reliability) {
        this.reliability = reliability;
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

    public void setContacts(List<UserDTO> contacts) {
        this.contacts = contacts;
    }
}
