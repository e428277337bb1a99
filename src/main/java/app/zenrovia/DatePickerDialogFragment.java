package app.zenrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.timessquare.CalendarPickerView;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Dialog that asks user to pick a date
 */
public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Title, preselected time and tag are kept as arguments so they survive recreation.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_SELECTED_DATE = "selected";
    private static final String ARG_TAG = "callback_tag";

    @InjectView(R.id.calendar_picker)
    CalendarPickerView calendarPickerView;

    /**
     * Not kept in the arguments, so a callback passed to newInstance is lost when the fragment is
     * recreated; onAttach then requires the activity to implement the interface.
     */
    DatePickerDialogCallback callback;

    public static interface DatePickerDialogCallback {
        void onDatePicked(int tag, DateTime dt);
    }

    /**
     * Creates a Dialog
     *
     * @param tag                 A tag to identify the appropriate dialog if there are multiple instances
     * @param title               Dialogue title
     * @param preselection        Selected date
     * @param callback A callback for date picked
     * @return Dialog
     */
    public static DatePickerDialogFragment newInstance(int tag, String title, long preselection, DatePickerDialogCallback callback) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_SELECTED_DATE, preselection);
        args.putInt(ARG_TAG, tag);
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        f.setArguments(args);
        // Takes priority over the activity; onAttach only falls back to the activity when this is
        // null.
        f.callback = callback;
        return f;
    }

    /**
     * Creates a Dialog where the host activity implements the DatePickerDialogCallback
     *
     * @param tag          A tag to identify the appropriate dialog if there are multiple instances
     * @param title        Dialogue title
     * @param preselection Selected date
     * @return Dialog
     */
    public static DatePickerDialogFragment newInstance(int tag, String title, long preselection) {
        return newInstance(tag, title, preselection, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If no callback was supplied when creating this dialog, make sure parent implements correct interface
        if (callback == null) {
            if (activity instanceof DatePickerDialogCallback) {
                callback = (DatePickerDialogCallback) activity;
            } else {
                throw new IllegalArgumentException("Host activity must implement DatePickerDialogCallback");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString(ARG_TITLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(title)
                .setView(inflateView());

        return builder.create();
    }

    /**
     * Inflate date picker view
     *
     * @return date picker view
     */
    private View inflateView() {

        final Bundle arguments = getArguments();
        // getLong returns 0 when the key is missing, and the clamping below then moves that to
        // begin.
        Long selected = arguments.getLong(ARG_SELECTED_DATE);
        final int tag = arguments.getInt(ARG_TAG);
        final View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pick_date, null);
        ButterKnife.inject(this, root);

        // Populate calendar picker
        DateTime begin = DateTime.now().minusWeeks(1);
        DateTime end = new DateTime().plusYears(1);

        // Sanitize the selected date
        DateTime preSelectedDate = new DateTime(selected);
        // The calendar picker needs the selected date inside the init range, so out-of-range
        // values are clamped to the nearest end.
        if (preSelectedDate.isBefore(begin)) {
            preSelectedDate = begin;
        } else if (!preSelectedDate.isBefore(end)) {
            preSelectedDate = end.minusDays(1);
        }

        // SINGLE mode means every tap selects exactly one date, and the dialog closes as soon as a
        // date is chosen.
        calendarPickerView
                .init(begin.toDate(), end.toDate())
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
                .withSelectedDate(preSelectedDate.toDate());

        calendarPickerView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // The tag tells the caller which of several date dialogs produced the date.
                callback.onDatePicked(tag, new DateTime(date));
                DatePickerDialogFragment.this.dismiss();
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });

        return root;
    }
}
