package app.zenrovia.network.dto;

/**
 * An invitation of a user to a group; userId is the invited user and senderId the inviting one.
 */
public class GroupInvitationDTO {
    private long id;
    /**
     * The boxed ids stay null when the key is absent; the primitive id reads 0 instead.
     */
    private Long userId;
    private Long groupId;
    private Long senderId;
    private UserDTO sender;
    private String state;

    public long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Returns senderId; callers use the name as it stands.
     */
    public Long getSender_id() {
        return senderId;
    }

    public UserDTO getSender() {
        return sender;
    }

    public String getState() {
        return state;
    }
}
