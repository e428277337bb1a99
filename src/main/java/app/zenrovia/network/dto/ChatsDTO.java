package app.zenrovia.network.dto;

/**
 * One rating chat of the user; every value except the id is passed on as text to the ratings
 * table.
 */
public class ChatsDTO {
    private long id;
    /**
     * Kept as text, unlike the numeric ids in the other DTOs.
     */
    private String userId;
    /**
     * Text as well, so it goes to the ratings table unconverted.
     */
    private String event;
    private String rating;
    /**
     * Chat room address; the part before the "@" names the room locally.
     */
    private String room;
    /**
     * Kept as the raw text; it is not parsed into a Date.
     */
    private String createdAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
