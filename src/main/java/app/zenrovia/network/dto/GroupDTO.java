package app.zenrovia.network.dto;

import java.util.List;

/**
 * A group with its members, as returned when a group is created or fetched.
 */
public class GroupDTO {
    private long id;
    private String name;
    private long creatorId;
    private String iconUrl;
    /**
     * Null when the key is absent; readers treat that as not public.
     */
    private Boolean isPublic;
    private List<UserDTO> members;

    public GroupDTO() {
    }

    /**
     * The member list is kept by reference; iconUrl stays null.
     */
    public GroupDTO(long id, String name, boolean isPublic, long creatorId, List<UserDTO> members) {
        this.id = id;
        this.name = name;
        this.isPublic = isPublic;
        this.creatorId = creatorId;
        this.members = members;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public List<UserDTO> getMembers() {
        return members;
    }

    public void setMembers(List<UserDTO> members) {
        this.members = members;
    }
}
