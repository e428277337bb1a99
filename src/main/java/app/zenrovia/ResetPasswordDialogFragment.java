/*
 * Asks for an email address, prefilled from the fragment arguments, and requests a password reset
 * for it from the server. newInstance stores the email in the arguments. onCreateDialog builds a
 * single EditText as the dialog's view and keeps it in the view field, which onClick reads later.
 * An empty entry gets an inline error. Otherwise the request is sent through ZenroviaConnection,
 * the dialog is dismissed, and the outcome appears as a Crouton message on the hosting activity.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.EmailDTO;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Holds the EditText from getDialogView; onClick casts it back, so it has to stay an EditText.
     */
    private View view;

    public static final String ARG_EMAIL = "email";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This must be set before any button press, since onClick reads it.
        view = getDialogView();
        return new AlertDialog.Builder(getActivity(),R.style.ZenroviaAlertDialog)
                .setTitle(Html.fromHtml("<font color=#0079a9>Reset Password</font>"))
                .setMessage(getResources().getString(R.string.reset_password_dialog_fragment_message))
                .setView(view)
                .setPositiveButton(Html.fromHtml("<font color=#ffffff>Reset</font>"), this)
                .create()
                ;
    }

    private View getDialogView() {
        EditText view = new EditText(this.getActivity());
        view.setPadding(16, 16, 16, 16);
        view.setHint(getResources().getString(R.string.reset_password_dialog_fragment_type_in_email));
        // The field is prefilled with the address given to newInstance, so the user can confirm or
        // edit it.
        view.setText(getArguments().getString(ARG_EMAIL));
        return view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText emailView = (EditText) view;
        String email = emailView.getText().toString();
        // The event is logged on every press, including presses with an empty field.
        FlurryAgent.logEvent("Password Reset Clicked");

        // Only a zero-length entry counts as empty here; an entry of spaces is sent as typed.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getResources().getString(R.string.reset_password_dialog_fragment_enter_email));
        } else {
            resetPassword(email);
            // The dialog closes right after the request is handed to the connection, and the
            // result shows up later in one of the callbacks below.
            dismiss();
        }
    }

    private void resetPassword(String email) {
        // the fragment is dismissed before the callback runs, so resources come from the activity
        final Activity activity = getActivity();
        ZenroviaConnection.get(activity).resetPassword(
                new EmailDTO(email),
                new Callback<Object>() {
                    @Override
            public void success(Object o, Response response) {
                Crouton.showText(activity, activity.getResources().getString(R.string.reset_password_dialog_fragment_check_email), Style.CONFIRM);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Crouton.showText(activity, activity.getResources().getString(R.string.reset_password_dialog_fragment_reset_error), Style.ALERT);
            }
        });
    }

    /**
     * The email goes into the arguments bundle rather than a field, so getDialogView can read it
     * back through getArguments.
     */
    public static ResetPasswordDialogFragment newInstance(String email) {
        ResetPasswordDialogFragment fragment = new ResetPasswordDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString(ARG_EMAIL, email);

        fragment.setArguments(arguments);

        return fragment;
    }
}
