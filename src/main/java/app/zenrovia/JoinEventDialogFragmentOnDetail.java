/*
 * Shows a join confirmation for an event. The positive button asks EventService to join the event
 * whose id is in the fragment arguments, then finishes the hosting activity. The dialog is
 * cancelable, and dismissing it joins nothing.
 */
package app.zenrovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.zenrovia.service.EventService;

import com.flurry.android.FlurryAgent;

public class JoinEventDialogFragmentOnDetail extends DialogFragment {

    private static final String ARG_EVENT_ID = "event_id";

    /**
     * Storing the id in the arguments bundle lets it survive when the framework recreates the
     * fragment.
     */
    public static JoinEventDialogFragmentOnDetail newInstance(long eventID) {
        JoinEventDialogFragmentOnDetail fragment = new JoinEventDialogFragmentOnDetail();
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
                                        {
                                            EventService.joinEvent(getActivity(),
                                                                    getArguments().getLong(ARG_EVENT_ID));
                                            // The finish sits only in the positive branch, so a
                                            // cancelled dialog leaves the host activity open.
                                            getActivity().finish();
                                        })
                                    .setCancelable(true)
                                    .create();
        return  dialog;
    }
}
