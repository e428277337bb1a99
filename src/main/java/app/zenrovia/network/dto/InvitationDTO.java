/*
 * Pairs a user ID with a group ID. The empty constructor leaves both null.
 */
package app.zenrovia.network.dto;

public class InvitationDTO {
    private Long userId;
    private Long groupId;

    public InvitationDTO(){

    }

    public InvitationDTO(Long userId, Long groupId) {
        this.userId = userId;
        this.groupId = groupId;
    }
}
