/*
 * Edits the stored when filter: either showNow mode, where a hint replaces the range controls, or
 * a start and end picked with date and time dialogs. onCreate binds the views, wires the four
 * picker buttons, loads filter and draws the labels and switch state; the done button writes
 * filter back through filterManager. Each dialog reports to onDatePicked or onTimePicked with
 * TAG_FROM or TAG_TO, which replace only the date or only the time of day of a bound and then
 * relabel the buttons. Toggling the switch slides and fades the controls and the hint in opposite
 * directions.
 */
package app.zenrovia;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import app.zenrovia.util.ActionBarUtil;
import app.zenrovia.util.FilterPreferenceManager;
import app.zenrovia.util.FilterPreferenceManager.WhenFilterSettings;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import org.joda.time.DateTime;

public class FilterWhenActivity extends BaseInOutAppActivity implements DatePickerDialogFragment.DatePickerDialogCallback, TimePickerDialogFragment.TimePickerCallback {

    /**
     * Passed into each picker and handed back to the callbacks to tell which bound a result is
     * for.
     */
    private final static int TAG_FROM = 0;
    private final static int TAG_TO = 1;

    @InjectView(R.id.button_from_date) Button dateFromButton;
    @InjectView(R.id.button_from_time) Button timeFromButton;
    @InjectView(R.id.button_to_date) Button dateToButton;
    @InjectView(R.id.button_to_time) Button timeToButton;
    @InjectView(R.id.switch_show_now) Switch showNowSwitch;
    @InjectView(R.id.text_hint) TextView hintText;
    @InjectView(R.id.container_settings) ViewGroup settingsContainer;

    /**
     * start and end are boxed millisecond values that can be null; Joda's DateTime treats a null
     * instant as the current moment, so updateControls labels a missing bound with the current
     * date and time.
     */
    private WhenFilterSettings filter;
    private FilterPreferenceManager filterManager;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_when);
        filterManager = FilterPreferenceManager.getInstance(getApplicationContext());

        ButterKnife.inject(this);
        setupButtons();
        loadWhenFilter();
        // Needs filter loaded, since it reads showNow and both bounds.
        setupUi();
        FlurryAgent.logEvent("When Clicked");
        ActionBarUtil.makeDoneButtonBar(this, new ActionBarUtil.OnDoneClickedListener() {
            @Override public boolean onDoneClicked() {
                filterManager.saveWhenFilter(filter);
                return true;
            }
        });
    }

    private void updateControls() {
        this.dateFromButton.setText(prettyPrintDate(new DateTime(filter.start)));
        this.dateToButton.setText(prettyPrintDate(new DateTime(filter.end)));
        this.timeFromButton.setText(prettyPrintTime(new DateTime(filter.start)));
        this.timeToButton.setText(prettyPrintTime(new DateTime(filter.end)));
    }


    private void setupUi() {
        updateControls();
        showNowSwitch.setChecked(filter.showNow);
        // Sets the end state the animations would reach, without animating: with showNow the
        // settings are hidden 300 px down and the hint is in place, otherwise the reverse, so the
        // first toggle starts from the right position.
        settingsContainer.setVisibility(filter.showNow ? View.GONE : View.VISIBLE);
        settingsContainer.setTranslationY(filter.showNow ? 300 : 0);
        hintText.setVisibility(filter.showNow ? View.VISIBLE : View.GONE);
        hintText.setTranslationY(filter.showNow ? 0 : -300);

        showNowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                filter.showNow = isChecked;
                // Fills in missing bounds the first time the switch is toggled. The end defaults
                // to one week after the start.
                if (filter.start == null) {
                    filter.start = System.currentTimeMillis();
                }
                if (filter.end == null) {
                    filter.end = filter.start + DateUtils.WEEK_IN_MILLIS;
                }
                // Only the date labels are refreshed here; the time labels keep what
                // updateControls last wrote.
                dateFromButton.setText(prettyPrintDate(new DateTime(filter.start)));
                dateToButton.setText(prettyPrintDate(new DateTime(filter.end)));
                if (filter.showNow) {
                    animateSettingsOut();
                }
                else {
                    animateSettingsIn();
                }
            }
        });
    }

    /**
     * The hint starts at alpha 0 before fading in. The settings container slides down and fades
     * but stays VISIBLE, so only its alpha hides it.
     */
    private void animateSettingsOut() {
        hintText.setVisibility(View.VISIBLE);
        hintText.setAlpha(0);
        settingsContainer.animate().translationY(300).alpha(0);
        hintText.animate().translationY(0).alpha(1);
    }

    /**
     * Restores visibility, since the container is GONE when the screen opened in showNow mode,
     * then fades it in from 0 while it slides back to its resting position.
     */
    private void animateSettingsIn() {
        settingsContainer.setVisibility(View.VISIBLE);
        settingsContainer.setAlpha(0);
        settingsContainer.animate().translationY(0).alpha(1);
        hintText.animate().translationY(-300).alpha(0);
    }

    private void loadWhenFilter() {
        filter = filterManager.loadWhenFilterSettings();
    }

    private void setupButtons() {
        this.dateFromButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                DatePickerDialogFragment.newInstance(
                        TAG_FROM,
                        getResources().getString(R.string.filter_when_activity_select_date_range),
                        filter.start.longValue()
                ).show(FilterWhenActivity.this.getFragmentManager(), null);
            }
        });

        this.dateToButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                DatePickerDialogFragment.newInstance(
                        TAG_TO,
                        getResources().getString(R.string.filter_when_activity_select_date_range),
                        filter.start.longValue()
                ).show(FilterWhenActivity.this.getFragmentManager(), null);
            }
        });

        this.timeFromButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                TimePickerDialogFragment.newInstance(
                        TAG_FROM,
                        getHour(filter.start.longValue()),
                        getMinutes(filter.start.longValue())
                ).show(getFragmentManager(), null);
            }
        });

        timeToButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                TimePickerDialogFragment.newInstance(
                        TAG_TO,
                        getHour(filter.end.longValue()),
                        getMinutes(filter.end.longValue())
                ).show(getFragmentManager(), null);
            }
        });
    }

    /**
     * Both helpers read the field in the default time zone, which new DateTime(long) uses.
     */
    private int getMinutes(final long timeInMs) {
        return new DateTime(timeInMs).getMinuteOfHour();
    }


    private int getHour(final long timeInMs) {
        return new DateTime(timeInMs).getHourOfDay();
    }

    private String prettyPrintTime(final DateTime dt) {
        // Time of day only, formatted by DateUtils for this context's locale.
        return DateUtils.formatDateTime(this, dt.getMillis(), DateUtils.FORMAT_SHOW_TIME);
    }

    private String prettyPrintDate(final DateTime dt) {
        // Date with year and an abbreviated weekday, without the time.
        return DateUtils.formatDateTime(this, dt.getMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /**
     * Keeps the day of the bound and replaces hour and minute; seconds and milliseconds stay.
     * Example: start at 09:15:30 on day D with a pick of 14:05 becomes 14:05:30 on day D. An
     * unknown tag throws IllegalArgumentException.
     */
    @Override public void onTimePicked(final int tag, final int hour, final int minute) {
        switch (tag) {
            case TAG_FROM:
                filter.start = new DateTime(filter.start).withHourOfDay(hour).withMinuteOfHour(minute).getMillis();
                break;
            case TAG_TO:
                filter.end = new DateTime(filter.end).withHourOfDay(hour).withMinuteOfHour(minute).getMillis();
                break;
            default:
                throw new IllegalArgumentException("Not my Tag.");
        }
        updateControls();
    }

    /**
     * Moves a bound to the picked day while keeping its time of day from getMillisOfDay. TAG_FROM
     * moves both start and end: with start at 08:00 and end at 18:00 on other days, picking day D
     * yields D 08:00 to D 18:00. TAG_TO moves only end, and any other tag changes nothing.
     */
    @Override public void onDatePicked(final int tag, final DateTime dateTime) {
        switch (tag) {
            case TAG_FROM:
                filter.start = dateTime.withMillisOfDay(new DateTime(filter.start).getMillisOfDay()).getMillis();
                dateToButton.setText(prettyPrintDate(new DateTime(filter.start)));
                filter.end = dateTime.withMillisOfDay(new DateTime(filter.end).getMillisOfDay()).getMillis();
                break;
            case TAG_TO:
                filter.end = dateTime.withMillisOfDay(new DateTime(filter.end).getMillisOfDay()).getMillis();
                break;
        }
        // Redraws all four labels from the final start and end.
        updateControls();
    }
}
