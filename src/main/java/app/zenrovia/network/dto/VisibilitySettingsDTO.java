/*
 * Holds five visibility settings, one for each of full name, avatar, age, gender and precise
 * location. Each value is a free string that is neither checked nor limited to a fixed set here.
 * An unset field stays null.
 */
package app.zenrovia.network.dto;

public class VisibilitySettingsDTO {
    private String fullNameAllowedFor;
    private String avatarAllowedFor;
    private String ageAllowedFor;
    private String genderAllowedFor;
    private String preciseLocationAllowedFor;

    public String getPreciseLocationAllowedFor() {
        return preciseLocationAllowedFor;
    }

    public void setPreciseLocationAllowedFor(String preciseLocationAllowedFor) {
        this.preciseLocationAllowedFor = preciseLocationAllowedFor;
    }

    public String getAvatarAllowedFor() {
        return avatarAllowedFor;
    }

    public void setAvatarAllowedFor(String avatarAllowedFor) {
        this.avatarAllowedFor = avatarAllowedFor;
    }

    public String getAgeAllowedFor() {
        return ageAllowedFor;
    }

    public void setAgeAllowedFor(String ageAllowedFor) {
        this.ageAllowedFor = ageAllowedFor;
    }

    public String getGenderAllowedFor() {
        return genderAllowedFor;
    }

    public void setGenderAllowedFor(String genderAllowedFor) {
        this.genderAllowedFor = genderAllowedFor;
    }

    public String getFullNameAllowedFor() {
        return fullNameAllowedFor;
    }

    public void setFullNameAllowedFor(String fullNameAllowedFor) {
        this.fullNameAllowedFor = fullNameAllowedFor;
    }
}
