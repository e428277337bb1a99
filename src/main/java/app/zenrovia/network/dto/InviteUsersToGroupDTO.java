package app.zenrovia.network.dto;

import java.util.List;

/**
 * Invites the listed users to a group.
 */
public class InviteUsersToGroupDTO {
    /**
     * A primitive, so an unset group id is sent as 0 rather than left out.
     */
    private long groupId;
    private List<Long> userIds;

    public InviteUsersToGroupDTO() {
    }

    /**
     * The list is kept by reference, not copied.
     */
    public InviteUsersToGroupDTO(long groupId, List<Long> userIds) {
        this.groupId = groupId;
        this.userIds = userIds;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Null or empty lists are sent as given; nothing here checks them.
     */
    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
