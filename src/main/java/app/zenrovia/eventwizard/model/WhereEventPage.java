/*
 * Wizard page for the event location; it is complete once both coordinates and a location name are
 * present.
 */
package app.zenrovia.eventwizard.model;

import android.app.Fragment;
import android.text.TextUtils;

import app.zenrovia.eventwizard.WhereFragment;
import app.zenrovia.network.dto.EventCreationDTO;

public class WhereEventPage extends WizardPage {

    private EventCreationDTO event;

    public WhereEventPage(EventCreationDTO event, OnPageChangedListener onPageChangedListener) {
        super(onPageChangedListener);
        this.event = event;
    }

    @Override
    public boolean isCompleted() {
        // TextUtils.isEmpty treats null and "" alike, so a missing or empty name fails even when
        // the coordinates are set.
        return event.getLatitude() != null && event.getLongitude() != null && !TextUtils.isEmpty(event.getLocationName());
    }

    @Override
    protected Fragment createFragment() {
        return WhereFragment.newInstance(event, this);
    }
}
