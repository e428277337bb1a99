/*
 * Lets the user pick the start and end date and time of the event being built, and whether it
 * lasts all day. The event and page come in through newInstance. onCreateView fills in default
 * times if the event has none, shows the current values, and then wires the controls. Each button
 * opens a picker dialog tagged TAG_FROM or TAG_TO, with this fragment as the callback.
 * onTimePicked or onDatePicked uses that tag to choose which end of the event to change, then
 * notifies the page and redraws the buttons.
 */
package app.zenrovia.eventwizard;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.zenrovia.DatePickerDialogFragment;
import app.zenrovia.R;
import app.zenrovia.TimePickerDialogFragment;
import app.zenrovia.eventwizard.model.WizardPage;
import app.zenrovia.network.dto.EventCreationDTO;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import org.joda.time.DateTime;

public class WhenFragment extends Fragment implements TimePickerDialogFragment.TimePickerCallback,
        DatePickerDialogFragment.DatePickerDialogCallback {

    @InjectView(R.id.button_from_date)
    Button dateFromButton;

    @InjectView(R.id.button_from_time)
    Button timeFromButton;

    @InjectView(R.id.button_to_date)
    Button dateToButton;

    @InjectView(R.id.button_to_time)
    Button timeToButton;

    @InjectView(R.id.checkbox_all_day)
    CheckBox allDayCheckBox;

    private WizardPage page;

    private EventCreationDTO event;

    /**
     * These tags go to each picker and come back in the callbacks, so one callback method serves
     * both the start and the end button.
     */
    private static final int TAG_FROM = 0;
    private static final int TAG_TO = 1;

    public static WhenFragment newInstance(final EventCreationDTO event, final WizardPage page) {
        final WhenFragment whenFragment = new WhenFragment();
        whenFragment.setPage(page);
        whenFragment.setEvent(event);
        return whenFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_when, container, false);
        FlurryAgent.logEvent("When Event Creation");
        ButterKnife.inject(this, view);

        // A null begin time means this page has not filled the event yet. Defaults are set before
        // updateControls, because it calls getTime on both times and would throw on null.
        if (event.getBeginTime() == null) {
            setInitialValues();
        }
        updateControls();
        // Listeners are attached after updateControls, so setting the checkbox from the event
        // there does not run the all-day listener.
        setupViewActions();

        return view;
    }

    private void setupViewActions() {
        allDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                event.setAllDay(isChecked);
                page.notifyPageChanged();
                // An all-day event hides both time buttons; the date buttons stay usable.
                timeFromButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                timeToButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        // Each time picker opens at the current hour and minute of its end of the event, read
        // through a Joda DateTime in the default zone.
        timeFromButton.setOnClickListener(v -> TimePickerDialogFragment.newInstance(TAG_FROM, new DateTime(event.getBeginTime()).getHourOfDay(),
                new DateTime(event.getBeginTime()).getMinuteOfHour(), WhenFragment.this).show(getFragmentManager(), null));

        timeToButton.setOnClickListener(v -> TimePickerDialogFragment.newInstance(TAG_TO, new DateTime(event.getEndTime()).getHourOfDay(),
                new DateTime(event.getEndTime()).getMinuteOfHour(), WhenFragment.this).show(getFragmentManager(), null));

        // Each date picker gets a title string and the current start or end in milliseconds.
        dateFromButton.setOnClickListener(v -> DatePickerDialogFragment.newInstance(TAG_FROM, getResources().getString(R.string.when_fragment_pick_start_date),
                event.getBeginTime().getTime(), WhenFragment.this).show(getFragmentManager(), null));

        dateToButton.setOnClickListener(v -> DatePickerDialogFragment.newInstance(TAG_TO, getResources().getString(R.string.when_fragment_pick_end_date),
                event.getEndTime().getTime(), WhenFragment.this).show(getFragmentManager(), null));
    }

    private void updateControls() {

        // This runs again after every pick; setChecked with an unchanged value does not fire the
        // listener.
        allDayCheckBox.setChecked(event.getAllDay());
        dateFromButton.setText(prettyPrintDate(event.getBeginTime().getTime()));
        dateToButton.setText(prettyPrintDate(event.getEndTime().getTime()));
        timeFromButton.setText(prettyPrintTime(event.getBeginTime().getTime()));
        timeToButton.setText(prettyPrintTime(event.getEndTime().getTime()));

    }

    private String prettyPrintDate(final long date) {

        // Shows the weekday, date and year, with the weekday abbreviated.
        return DateUtils.formatDateTime(getActivity(), date,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
    }

    private String prettyPrintTime(final long dateTime) {
        // Formats only the time of day.
        return DateUtils.formatDateTime(getActivity(), dateTime, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Sets the event's times when it has none yet. Start is now, end is today at 23:59, for example
     * 14:10 to 23:59 on the same day.
     */
    private void setInitialValues() {
        event.setBeginTime(new DateTime().toDate());
        event.setEndTime(new DateTime().withHourOfDay(23).withMinuteOfHour(59).toDate());
        event.setAllDay(false);
        page.notifyPageChanged();
    }

    public EventCreationDTO getEvent() {
        return event;
    }

    public void setEvent(final EventCreationDTO event) {
        this.event = event;
    }

    public WizardPage getPage() {
        return page;
    }

    public void setPage(final WizardPage page) {
        this.page = page;
    }

    @Override
    public void onTimePicked(final int tag, final int hour, final int minute) {
        switch (tag) {
            case TAG_FROM:
                // Only hour and minute are replaced, and the date, seconds and milliseconds stay;
                // a start of 14:10:37 set to 9:05 becomes 09:05:37 on the same day.
                DateTime dateTime = new DateTime(event.getBeginTime());
                event.setBeginTime(dateTime.withHourOfDay(hour).withMinuteOfHour(minute).toDate());
                break;
            case TAG_TO:
                dateTime = new DateTime(event.getEndTime());
                event.setEndTime((dateTime.withHourOfDay(hour).withMinuteOfHour(minute).toDate()));
                break;
            default:
                // The pickers in this fragment are only ever given TAG_FROM or TAG_TO.
                throw new IllegalArgumentException("No such Tag");
        }

        page.notifyPageChanged();
        updateControls();

    }

    @Override
    public void onDatePicked(final int tag, final DateTime selected) {
        switch (tag) {
            case TAG_FROM:

                // A new start date also moves the end to the start's day, keeping the end's time
                final DateTime dateTime = new DateTime(event.getBeginTime());
                // Each keeps its own time of day.
                event.setBeginTime(selected.withMillisOfDay(dateTime.getMillisOfDay()).toDate());
                // For example, with a start at 14:00 and an end at 23:59, both on day A, picking
                // day B for the start gives 14:00 and 23:59 on day B.
                event.setEndTime(selected.withMillisOfDay(new DateTime(event.getEndTime()).getMillisOfDay()).toDate());
                break;
            case TAG_TO:
                final DateTime endDateTime = new DateTime(event.getEndTime());
                // Only the end moves; its time of day is kept, and the start is left as it is.
                event.setEndTime(selected.withMillisOfDay(endDateTime.getMillisOfDay()).toDate());
                break;
            default:
                throw new IllegalArgumentException("No such Tag");
        }
        // The page is notified before the buttons are redrawn, with the event already holding the
        // new values.
        page.notifyPageChanged();
        updateControls();

    }

}
