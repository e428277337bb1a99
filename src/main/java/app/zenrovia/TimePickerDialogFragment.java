package app.zenrovia;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

/**
 * Dialog that asks user to pick a time of day and reports hour and minute together with the
 * caller's tag.
 */
public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Preselected hour, minute and tag are kept as arguments so they survive recreation.
     */
    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";
    private static final String ARG_TAG = "callback_tag";

    /**
     * Not kept in the arguments, so a callback passed to newInstance is lost when the fragment is
     * recreated; onAttach then requires the activity to implement the interface.
     */
    TimePickerCallback callback;

    /**
     * Receives the tag given to newInstance, so one handler can tell several pickers apart. The
     * hour is 0 to 23 whichever clock format the dialog shows.
     */
    public interface TimePickerCallback {
        void onTimePicked(int tag, int hour, int minute);
    }

    /**
     * Creates a Dialog
     *
     * @param tag                 A tag to identify the appropriate dialog if there are multiple instances
     * @param hour                Preselected hour of day, 0 to 23
     * @param minute              Preselected minute, 0 to 59
     * @param callback A callback for time picked
     * @return Dialog
     */
    public static TimePickerDialogFragment newInstance(int tag, int hour, int minute, TimePickerCallback callback) {
        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        args.putInt(ARG_TAG, tag);
        TimePickerDialogFragment f = new TimePickerDialogFragment();
        f.setArguments(args);
        // Takes priority over the activity; onAttach only falls back to the activity when this is
        // null.
        f.callback = callback;
        return f;
    }

    /**
     * Creates a Dialog where the host activity implements the TimePickerCallback
     *
     * @param tag    A tag to identify the appropriate dialog if there are multiple instances
     * @param hour   Preselected hour of day, 0 to 23
     * @param minute Preselected minute, 0 to 59
     * @return Dialog
     */
    public static TimePickerDialogFragment newInstance(int tag, int hour, int minute) {
        // A null callback makes onAttach take the host activity as the callback.
        return newInstance(tag, hour, minute, null);
    }

    /**
     * Fails when the fragment attaches, not when the user confirms, if neither a callback was
     * passed nor the activity implements TimePickerCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If no callback was supplied when creating this dialog, make sure parent implements correct interface
        if (callback == null) {
            if (activity instanceof TimePickerCallback) {
                callback = (TimePickerCallback) activity;
            } else {
                throw new IllegalArgumentException("Host activity must implement TimePickerCallback");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Read once here and captured by the listener, so the reported tag is the one stored in
        // the arguments.
        final int tag = arguments.getInt(ARG_TAG);

        // The clock follows the device's 12 or 24 hour setting. The callback runs only when the
        // user confirms; cancelling reports nothing.
        return new TimePickerDialog(getActivity(),
                (view, hourOfDay, minute) -> callback.onTimePicked(tag, hourOfDay, minute),
                arguments.getInt(ARG_HOUR),
                arguments.getInt(ARG_MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }
}
