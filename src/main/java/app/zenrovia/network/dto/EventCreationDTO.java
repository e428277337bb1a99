/*
 * Stores each wizard choice as a boxed value or a String so it can stay null, and every getter and
 * setter only reads or writes its own field, with no checks or conversion. The general information
 * page writes categoryId, name and description through the setters and calls notifyPageChanged
 * after each write, so the page model learns of every change.
 */
package app.zenrovia.network.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Event being put together in the creation wizard and sent to the server once complete. It is
 * Serializable so the wizard can hand it between pages; a field stays null until a page sets it.
 */
public class EventCreationDTO implements Serializable {
    /**
     * Takes the clicked list row's id, which is the category's _id; after each reload the general
     * information page compares this value with every row's id to check the same row again.
     */
    private Long categoryId;
    private Date beginTime;
    private Date endTime;
    /**
     * The general information page sets this to null rather than an empty string when its field is
     * empty, and does the same for description.
     */
    private String name;
    private String description;
    /**
     * Boxed so that null can mean no position was chosen, which a real place at 0,0 could not.
     */
    private Double latitude;
    private Double longitude;
    private String locationName;
    /**
     * Boxed like the other flags, so null (not yet chosen) stays distinct from false.
     */
    private Boolean allDay;
    private Boolean isPublic;
    private Boolean competitive;
    /**
     * Null means no limit; the same holds for the gender and age limits.
     */
    private Integer attendeesLimit;
    /**
     * One of "anyone", "contacts" or "strangers".
     */
    private String authorizationLevel;
    /**
     * "male", "female" or null for both.
     */
    private String genderLimit;
    private Integer lowerAgeLimit;
    private Integer upperAgeLimit;

    /**
     * Null until a category row is clicked; checkCategoryOfEvent then returns without checking any
     * row.
     */
    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    /**
     * Keeps the caller's Date object itself, so changing that Date afterwards changes this event's
     * begin time; setEndTime does the same.
     */
    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public Boolean getCompetitive() {
        return competitive;
    }

    public void setCompetitive(Boolean competitive) {
        this.competitive = competitive;
    }

    public Integer getAttendeesLimit() {
        return attendeesLimit;
    }

    public void setAttendeesLimit(Integer attendeesLimit) {
        this.attendeesLimit = attendeesLimit;
    }

    public String getAuthorizationLevel() {
        return authorizationLevel;
    }

    public void setAuthorizationLevel(String authorizationLevel) {
        this.authorizationLevel = authorizationLevel;
    }

    public String getGenderLimit() {
        return genderLimit;
    }

    public void setGenderLimit(String genderLimit) {
        this.genderLimit = genderLimit;
    }

    public Integer getLowerAgeLimit() {
        return lowerAgeLimit;
    }

    public void setLowerAgeLimit(Integer lowerAgeLimit) {
        this.lowerAgeLimit = lowerAgeLimit;
    }

    public Integer getUpperAgeLimit() {
        return upperAgeLimit;
    }

    public void setUpperAgeLimit(Integer upperAgeLimit) {
        this.upperAgeLimit = upperAgeLimit;
    }
}
