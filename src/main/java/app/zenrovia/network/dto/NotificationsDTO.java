/*
 * Collects five separate lists of notification items: applications, event invitations, group
 * invitations, contact invitations and waeves. Each list sits behind a plain getter and setter.
 * Any list stays null until it is set, so callers need a null check before iterating it.
 */
package app.zenrovia.network.dto;

import java.util.List;

public class NotificationsDTO {
    private List<ApplicationDTO> applications;
    /**
     * The snake_case field names are kept as they stand, and the matching accessors, such as
     * getEvent_invitations, carry the underscore too.
     */
    private List<EventInvitationDTO> event_invitations;
    private List<GroupInvitationDTO> group_invitations;
    private List<ContactInvitationDTO> contact_invitations;
    private List<WaevesDTO> waeves;

    public List<ApplicationDTO> getApplications() {
        return applications;
    }

    public void setApplications(List<ApplicationDTO> applications) {
        this.applications = applications;
    }

    public List<EventInvitationDTO> getEvent_invitations() {
        return event_invitations;
    }

    public void setEvent_invitations(List<EventInvitationDTO> event_invitations) {
        this.event_invitations = event_invitations;
    }

    public List<GroupInvitationDTO> getGroup_invitations() {
        return group_invitations;
    }

    public void setGroup_invitations(List<GroupInvitationDTO> group_invitations) {
        this.group_invitations = group_invitations;
    }

    public List<ContactInvitationDTO> getContact_invitations() {
        return contact_invitations;
    }

    public void setContact_invitations(List<ContactInvitationDTO> contact_invitations) {
        this.contact_invitations = contact_invitations;
    }

    public List<WaevesDTO> getWaeves() {
        return waeves;
    }

    public void setWaeves(List<WaevesDTO> waeves) {
        this.waeves = waeves;
    }
}
