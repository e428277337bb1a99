package app.zenrovia.network.dto;

import java.util.List;

/**
 * Profile of a user as the server returns it; the age and other details the user does not show
 * stay null.
 */
public class UserDTO {
    /**
     * Boxed, so a profile without an id keeps null rather than 0.
     */
    private Long id;
    private String email;
    private String firstName;
    private String lastName;
    private String gender;
    /**
     * Sent and received as yyyy-MM-dd text.
     */
    private String birthday;
    /**
     * Null when the user does not show it.
     */
    private Integer age;
    private String avatarUrl;
    /**
     * May come without the "@host" part; the local record completes it.
     */
    private String jabberId;
    /**
     * Percentage, e.g. 87.6; negative when there is no figure. The profile screens unbox it, so
     * it should not be null.
     */
    private Double reliability;
    private ZenroviaStatusDTO zenroviaStatus;
    /**
     * Null when the reply carries no location.
     */
    private LocationDTO lastKnownLocation;
    /**
     * Each group carries its own members; null when the reply has no groups key.
     */
    private List<GroupDTO> groups;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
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

    /**
     * Plain text, not a Date, so the ISO date adapter never converts it.
     */
    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Null when hidden, and unboxing it then throws NullPointerException.
     */
    public Integer getAge() {
        return age;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getJabberId() {
        return jabberId;
    }

    /**
     * Test for a negative value before showing it as a percentage; a null value throws when
     * unboxed.
     */
    public Double getReliability() {
        return reliability;
    }

    public ZenroviaStatusDTO getZenroviaStatus() {
        return zenroviaStatus;
    }

    public LocationDTO getLastKnownLocation() {
        return lastKnownLocation;
    }

    public List<GroupDTO> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupDTO> groups) {
        this.groups = groups;
    }
}
