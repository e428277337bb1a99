/*
 * Wizard page for the event's general information: it holds the EventCreationDTO shared with the
 * other wizard pages, counts as complete once a category id is set, and builds its fragment with
 * itself as the callback.
 */
package app.zenrovia.eventwizard.model;

import android.app.Fragment;

import app.zenrovia.eventwizard.GeneralEventInformationFragment;
import app.zenrovia.network.dto.EventCreationDTO;

public class GeneralEventInformationPage extends WizardPage {

    private EventCreationDTO event;

    public GeneralEventInformationPage(EventCreationDTO event, OnPageChangedListener onPageChangedListener) {
        super(onPageChangedListener);
        this.event = event;
    }

    @Override
    public boolean isCompleted() {
        // Only the category id is checked, so a page with every other field empty still counts as
        // complete.
        return event.getCategoryId() != null;
    }

    @Override
    public Fragment createFragment() {
        return GeneralEventInformationFragment.newInstance(event, this);
    }
}
