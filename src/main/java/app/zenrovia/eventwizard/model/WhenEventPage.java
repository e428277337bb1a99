/*
 * Wizard page for the event's begin and end time; it is complete only when both times and the
 * all-day flag are set and the times form a valid range.
 */
package app.zenrovia.eventwizard.model;

import android.app.Fragment;

import app.zenrovia.eventwizard.WhenFragment;
import app.zenrovia.network.dto.EventCreationDTO;

import org.joda.time.DateTime;

public class WhenEventPage extends WizardPage {

    private EventCreationDTO event;

    public WhenEventPage(EventCreationDTO event, OnPageChangedListener onPageChangedListener) {
        super(onPageChangedListener);
        this.event = event;
    }

    @Override
    public boolean isCompleted() {
        // Either begin is strictly before end, or the event is all-day and both times fall on the
        // same calendar day. For example, a timed event from 10:00 to 10:00 fails, but an all-day
        // event from 10:00 to 09:00 on the same date passes.
        return event.getBeginTime() != null && event.getEndTime() != null && event.getAllDay() != null &&
            (event.getBeginTime().before(event.getEndTime())
                || (event.getAllDay() && new DateTime(event.getBeginTime()).withTimeAtStartOfDay().isEqual(new DateTime(event.getEndTime()).withTimeAtStartOfDay())));
    }

    @Override
    public Fragment createFragment() {
        return WhenFragment.newInstance(event, this);
    }
}
