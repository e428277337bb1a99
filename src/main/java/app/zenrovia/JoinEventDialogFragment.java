/*
 * Shows a confirmation dialog for joining an event. Its positive button asks EventService to join
 * the event whose id is stored in the fragment arguments. The dialog has no negative button and is
 * cancelable, so backing out dismisses it without joining.
 */
package app.zenrovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.zenrovia.service.EventService;

import com.flurry.android.FlurryAgent;

public class JoinEventDialogFragment extends DialogFragment {

    private static final String ARG_EVENT_ID = "event_id";

    /**
     * The id travels in the arguments bundle, which the framework restores whenever it recreates
     * the fragment.
     */
    public static JoinEventDialogFragment newInstance(long eventID) {
        JoinEventDialogFragment fragment = new JoinEventDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_EVENT_ID, eventID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FlurryAgent.logEvent("Join Event Clicked");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(getResources()
                                    .getString(R.string.join_event_dialog_fragment_text))
                                    .setPositiveButton(getResources()
                                    .getString(R.string.join_event_dialog_fragment_join),
                                        (dialogInterface, which) ->
                                            EventService.joinEvent(getActivity(), getArguments().getLong(ARG_EVENT_ID)))
                                    .setCancelable(true)
                                    .create();
    return  dialog;
    }
}
