package app.zenrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;

import app.zenrovia.adapter.GroupInviteCursorAdapter;

/**
 * Dialog listing the groups the host activity offers for an invitation; picking one asks the host
 * to invite its user into that group. The host activity must implement
 * OnFragmentInteractionListener or attaching throws.
 */
public class GroupInvitationDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnFragmentInteractionListener listener;

    /**
     * The framework recreates fragments through this empty constructor.
     */
    public GroupInvitationDialogFragment() {
    }

    /**
     * The groups are read once when the dialog is built. A cursor that loads later only shows
     * after the dialog is created again.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cursor belongs to the host's loader, so the dialog only reads it and never closes it.
        Cursor groups = listener.getInvitableGroupCursor();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.group_invitation_dialog_fragment_title))
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.group_invitation_dialog_fragment_cancel),
                        (dialog, which) -> dismiss());

        // A null cursor means the host has not loaded the groups yet. It gets the same message as
        // an empty list.
        if (groups == null || groups.getCount() == 0) {
            builder.setMessage(getResources().getString(R.string.group_invitation_dialog_fragment_no_groups));
        } else {
            final GroupInviteCursorAdapter adapter = new GroupInviteCursorAdapter(getActivity(), R.layout.item_group_list, groups);
            // The adapter's item id is the group's _id, which is what the host invites into.
            builder.setAdapter(adapter, (dialog, which) -> {
                // A tap that arrives after onDetach finds no listener and is ignored.
                if (listener != null) {
                    listener.inviteToGroup(adapter.getItemId(which));
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {

        /**
         * Groups the shown user may be invited to, or null while they are not loaded yet.
         */
        public Cursor getInvitableGroupCursor();

        /**
         * groupId is the _id of the picked row of getInvitableGroupCursor.
         */
        public void inviteToGroup(long groupId);
    }
}
