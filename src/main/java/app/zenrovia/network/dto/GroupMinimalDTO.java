package app.zenrovia.network.dto;

/**
 * Group without its member list, for places where only the group itself is needed.
 */
public class GroupMinimalDTO {
    private long id;
    private String name;
    private long creatorId;
    private String iconUrl;
    /**
     * Null when the key is absent; readers treat that as not public.
     */
    private Boolean isPublic;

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

    /**
     * Nothing here sets it, so it stays null unless a reply fills it in.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * May return null; unboxing it directly throws NullPointerException, so compare with
     * Boolean.TRUE instead.
     */
    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }
}
