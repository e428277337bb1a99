/*
 * Wizard page for the audience: public or private, invited users, and age limits. It passes the
 * same invitedUsers list object to its fragment.
 */
package app.zenrovia.eventwizard.model;

import android.app.Fragment;

import app.zenrovia.eventwizard.WhoFragment;
import app.zenrovia.network.dto.EventCreationDTO;

import java.util.List;

public class WhoEventPage extends WizardPage {

    private EventCreationDTO event;
    private List<Long> invitedUsers;

    public WhoEventPage(EventCreationDTO event, List<Long> invitedUsers, OnPageChangedListener onPageChangedListener) {
        super(onPageChangedListener);
        this.event = event;
        this.invitedUsers = invitedUsers;
    }

    @Override
    public boolean isCompleted() {
        // A public event needs no invitees, while a private one needs at least one invited user
        // id. The age limits are compared only when both are set, and equal limits such as 18 and
        // 18 pass.
        return event.getIsPublic() != null && (event.getIsPublic() || !invitedUsers.isEmpty()) &&
            (event.getUpperAgeLimit() == null || event.getLowerAgeLimit() == null || event.getUpperAgeLimit() >= event.getLowerAgeLimit());
    }

    @Override
    protected Fragment createFragment() {
        return WhoFragment.newInstance(event, invitedUsers, this);
    }
}
