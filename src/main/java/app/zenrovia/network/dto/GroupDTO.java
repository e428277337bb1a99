package app.zenrovia.network.dto;

import java.util.List;

/**
 * A group with its members, as returned when a group is created or fetched.
 */
public class GroupDTO extends GroupMinimalDTO {
    /**
     * Null when nothing filled it in, e.g. after the no-argument constructor.
     */
    private List<UserDTO> members;

    public GroupDTO() {
    }

    /**
     * The member list is kept by reference; iconUrl stays null.
     */
    public GroupDTO(long id, String name, boolean isPublic, long creatorId, List<UserDTO> members) {
        setId(id);
        setName(name);
        setIsPublic(isPublic);
        setCreatorId(creatorId);
        this.members = members;
    }

    /**
     * Returns the list itself, so changes made through it or by the caller show on both sides.
     */
    public List<UserDTO> getMembers() {
        return members;
    }
}
