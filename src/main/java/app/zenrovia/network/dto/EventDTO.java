package app.zenrovia.network.dto;

import java.util.Date;
import java.util.List;

/**
 * An event as the server returns it. Two instances are equal when they have the same id, so the
 * same event fetched through different lists is recognised as one.
 */
public class EventDTO {
    private Long id;
    private String name;
    private String description;
    private Long categoryId;
    private Date beginTime;
    private Date endTime;
    private Boolean allDay;
    private Double latitude;
    private Double longitude;
    private String locationName;
    private String iconUrl;
    /**
     * Only "anyone" marks the event public locally.
     */
    private String authorizationLevel;
    private Long organiserId;
    /**
     * Full profile of the organiser, the user behind organiserId.
     */
    private UserDTO organizer;
    private Boolean cancelled;
    /**
     * True when the entry is a user's availability rather than a planned event.
     */
    private boolean isAvailability;
    /**
     * May be null when the list is absent; callers check before iterating.
     */
    private List<UserDTO> participatingUsers;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Named getCategory but returns the category id, not a category object.
     */
    public Long getCategory() {
        return categoryId;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAuthorizationLevel() {
        return authorizationLevel;
    }

    public Long getOrganiserId() {
        return organiserId;
    }

    public UserDTO getOrganizer() {
        return organizer;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public boolean isAvailability() {
        return isAvailability;
    }

    public List<UserDTO> getParticipatingUsers() {
        return participatingUsers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance is never equal to an EventDTO.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Events without an id are only equal to themselves.
        EventDTO other = (EventDTO) o;
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: an event without an id hashes by identity, so it matches only
        // itself.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
