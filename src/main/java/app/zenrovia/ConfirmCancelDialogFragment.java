/*
 * Shows a cancellable confirmation dialog before an activity is cancelled, worded for either an
 * organiser or an attendee. The factory puts the role flag in the arguments bundle, onCreate reads
 * it back, and onCreateDialog uses it to pick the message. onAttach takes the host activity as the
 * listener, and onDetach clears it. Only the positive button reaches the host, through
 * onCancelConfirmed; the negative button just closes the dialog.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class ConfirmCancelDialogFragment extends DialogFragment {
    private static final String ARG_ORGANISER = "is_organiser";
    /**
     * Set only in onCreate, from the arguments, and read in onCreateDialog to choose between the
     * organiser and attendee messages.
     */
    private Boolean isOrganiser;

    /**
     * This is the host activity, set in onAttach and cleared in onDetach, so it is non-null only
     * while the fragment is attached.
     */
    private OnFragmentInteractionListener listener;

    public ConfirmCancelDialogFragment() {
    }

    /**
     * The flag goes into the arguments bundle rather than a field, so the framework hands it back
     * when it recreates the fragment.
     */
    public static ConfirmCancelDialogFragment newInstance(boolean isOrganiser) {
        ConfirmCancelDialogFragment fragment = new ConfirmCancelDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ORGANISER, isOrganiser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isOrganiser = getArguments().getBoolean(ARG_ORGANISER);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Logs an analytics event each time the dialog is built, which can happen again when the
        // fragment is recreated.
        FlurryAgent.logEvent("Cancel Event Clicked");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.confirm_cancel_dialog_fragment_cancel_activity))
                .setMessage(isOrganiser ?
                        getResources().getString(R.string.confirm_cancel_dialog_notification_is_organizer) :
                        getResources().getString(R.string.confirm_cancel_dialog_notification_is_attendee))
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.confirm_cancel_dialog_negative_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Declining closes the dialog without telling the host, so nothing is
                        // cancelled.
                        ConfirmCancelDialogFragment.this.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.confirm_cancel_dialog_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming is the only path that reaches the host; the host decides what
                        // cancelling means.
                        listener.onCancelConfirmed();
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here on attach, not later on a
            // button press; the new exception names the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach keeps the fragment from holding onto a destroyed
        // activity.
        listener = null;
    }

    public interface OnFragmentInteractionListener {

        public void onCancelConfirmed();
    }

}
