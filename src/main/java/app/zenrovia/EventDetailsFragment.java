package app.zenrovia;

/**
 * The details page of EventDetailsActivity and MyEventDetailsActivity: an event shown as
 * AvailabilityDetailsFragment shows it.
 */
public class EventDetailsFragment extends AvailabilityDetailsFragment {

    public static EventDetailsFragment newInstance(long eventId) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        // Copies the parent's argument bundle, so both read the event id under the same key.
        fragment.setArguments(AvailabilityDetailsFragment.newInstance(eventId).getArguments());
        return fragment;
    }
}
