package app.zenrovia.network.dto;

/**
 * An invitation of a user to a group; userId is the invited user and senderId the inviting one.
 */
public class GroupInvitationDTO {
    private long id;
    private Long userId;
    private Long groupId;
    private Long senderId;
    private UserDTO sender;
    private String state;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getSender_id() {
        return senderId;
    }

    public void setSender_id(Long senderId) {
        this.senderId = senderId;
    }

    public UserDTO getSender() {
        return sender;
    }

    public void setSender(UserDTO sender) {
        this.sender = sender;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
