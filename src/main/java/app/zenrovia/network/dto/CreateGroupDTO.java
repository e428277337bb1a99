/*
 * Describes a group to create: its name, the IDs of users to invite, and whether it is public. All
 * three are set through setters after the no-arg constructor.
 */
package app.zenrovia.network.dto;

import java.io.Serializable;
import java.util.List;

public class CreateGroupDTO implements Serializable {
    private String name;
    private List<Long> invitedUsersIds;
    private boolean isPublic;

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public List<Long> getInvitedUsersIds() {
        return invitedUsersIds;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * here.
     */
    public void setInvitedUsersIds(List<Long> invitedUsersId) {
        this.invitedUsersIds = invitedUsersId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
