/*
 * Final wizard page that shows the collected event and is always complete. It keeps the fragment
 * it creates so it can refresh that fragment's UI and, on each page change, pass the fragment's
 * chosen event image up to the activity.
 */
package app.zenrovia.eventwizard.model;

import android.app.Fragment;
import android.net.Uri;

import app.zenrovia.eventwizard.AddEventActivity;
import app.zenrovia.eventwizard.SummaryFragment;
import app.zenrovia.network.dto.EventCreationDTO;

public class SummaryPage extends WizardPage {

    private final EventCreationDTO event;
    /**
     * Null until createFragment runs; updateFragment and notifyPageChanged both read it.
     */
    private SummaryFragment fragmentInstance;
    private AddEventActivity activity;

    public SummaryPage(EventCreationDTO event, AddEventActivity activity) {
        super(activity);
        this.event = event;
        this.activity = activity;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    protected Fragment createFragment() {
        fragmentInstance = SummaryFragment.newInstance(event, this);
        return fragmentInstance;
    }

    /**
     * Does nothing if the fragment has not been created yet.
     */
    public void updateFragment() {
        if (fragmentInstance != null) {
            fragmentInstance.updateUi();
        }
    }

    @Override
    public void notifyPageChanged() {
        // The activity, given as the listener in the constructor, is notified before the image URI
        // is handed over.
        super.notifyPageChanged();
        // Expects createFragment to have run, because fragmentInstance is read here without a null
        // check.
        Uri eventImageUri = fragmentInstance.getEventImageUri();
        if (eventImageUri != null) {
            activity.setEventImageUri(eventImageUri);
        }
    }
}
