/*
 * Shows a single-choice dialog of the device's calendars from SystemCalendarAccessor and reports
 * the chosen calendar id to the hosting activity. The activity must implement
 * CalendarSelectionCallback, because onAttach casts it to that interface.
 */
package app.zenrovia.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.SparseArray;

import app.zenrovia.R;
import app.zenrovia.util.CollectionUtils;

public class SelectCalendarDialogFragment extends DialogFragment {
    public interface CalendarSelectionCallback {
        public void onCalendarSelected(int id);
    }
    private CalendarSelectionCallback callback;

    public static SelectCalendarDialogFragment newInstance() {
        SelectCalendarDialogFragment fragment = new SelectCalendarDialogFragment();

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar ids are the sparse array's keys, and the names become the dialog rows.
        final SparseArray<String> calendars = new SystemCalendarAccessor(getActivity()).getAvailableCalendars();

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.select_calendar_dialog_fragment_select_a_calendar))
                .setSingleChoiceItems(CollectionUtils.asList(calendars).toArray(new CharSequence[0]), -1, (dialog1, which) -> {
                    // which is the tapped row index, and keyAt turns it back into a calendar id.
                    // For example, ids 3 and 7 at indices 0 and 1 report 7 for the second row.
                    callback.onCalendarSelected(calendars.keyAt(which));
					dismiss();
                })
        .create();
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement CalendarSelectionCallback.
        this.callback = (CalendarSelectionCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to a detached activity.
        this.callback = null;
    }
}
