/*
 * Looks up a user by email and invites them into the group whose id arrives in the intent, or
 * offers to share an invitation by email or WhatsApp when nobody matches. onCreate binds the views
 * and enters search mode. The action button then moves through lookup, confirm and invite, and
 * each enter*Mode method reconfigures the same hint, spinner, text field and buttons. Lookup and
 * invitation run in AsyncTasks whose results reach the UI thread through onPostExecute or a
 * main-looper Handler. groupId and editBackground are set once in onCreate and read later by the
 * invite request and by search mode.
 */
package app.zenrovia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.InviteUsersToGroupDTO;
import app.zenrovia.network.dto.UserDTO;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

public class InvitePhoneContactActivity extends BaseInOutAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invite_user);

        // Gives -1 when the intent lacks the extra. start(ctx, 42) yields 42.
        groupId = getIntent().getLongExtra(EXTRA_GROUP_ID , -1);

        // Binding must precede the next lines, which read emailText and configure the views.
        ButterKnife.inject(this);

        // Saved so enterSearchMode can restore the field's background after enterConfirmMode
        // removes it.
        editBackground = emailText.getBackground();

        this.enterSearchMode();

        FlurryAgent.logEvent("Invite Users Screen");
    }

    /**
     * Resets to email entry with a magnifier icon whose click starts a lookup, inputs enabled,
     * spinner hidden and the default hint. It is also the recovery state after errors.
     */
    private void enterSearchMode() {
        actionButton.setImageResource(R.drawable.ic_action_search);
        actionButton.setOnClickListener((v) ->{
            this.enterCheckEmailMode();
        });

        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        emailText.setEnabled(true);
        actionButton.setEnabled(true);

        hintText.setText(getResources().getString(R.string.invite_phone_contact_activity_add_by_email));
        emailText.setBackgroundDrawable(editBackground);
    }

    /**
     * Used when no user matches. It replaces the action button with the share button, and the
     * typed email stays in emailText for sendEmail to read.
     */
    private void enterShareMode() {
        actionButton.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        actionButton.setEnabled(true);

        shareButton.setOnClickListener((v) -> {
            this.onSharePressed();
        });
    }

    /**
     * Both inputs are disabled so the email cannot change and no second lookup starts while the
     * request runs.
     */
    private void enterCheckEmailMode() {
        actionButton.setEnabled(false);
        emailText.setEnabled(false);

        hintText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        emailText.setEnabled(false);

        this.checkEmailExists();

        FlurryAgent.logEvent("User Look Up");
    }

    /**
     * The click handler captures this user. The typed email is replaced by the full name, e.g.
     * "Ada" and "Lee" give "Ada Lee".
     */
    private void enterConfirmMode(UserDTO backendUser) {
        actionButton.setImageResource(R.drawable.ic_action_tick_green);
        actionButton.setEnabled(true);
        actionButton.setOnClickListener((v) -> {
            this.inviteUserAndFinish(backendUser);
        });

        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        emailText.setBackgroundDrawable(null);
        emailText.setText(backendUser.getFirstName() + " " + backendUser.getLastName());
    }

    /**
     * Disables the tick so the invite is not sent twice, then sends a one-user invite in the
     * background and closes the screen on success.
     */
    private void inviteUserAndFinish(UserDTO backendUser) {
        hintText.setText(getResources().getString(R.string.invite_phone_contact_activity_sending_invitation));
        actionButton.setEnabled(false);

        FlurryAgent.logEvent("User Invited");

        new AsyncTask<Void , Void , Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                try {
                    InviteUsersToGroupDTO request = new InviteUsersToGroupDTO();
                    request.setGroupId(groupId);
                    // A one-element list holding this user's id.
                    request.setUserIds(Arrays.asList(backendUser.getId()));

                    ZenroviaConnection.get(InvitePhoneContactActivity.this).inviteUsersToGroup(request);
                } catch( RetrofitError error ){
                    // Crouton and the views may only be touched on the UI thread, so the error
                    // feedback is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {

                        if( error.isNetworkError()) {
                            Crouton.showText(InvitePhoneContactActivity.this, getResources().getString(R.string.invite_phone_contact_activity_network_error), Style.ALERT);
                        } else {
                            Crouton.showText(InvitePhoneContactActivity.this, getResources().getString(R.string.invite_phone_contact_activity_unknown_error), Style.ALERT);
                        }

                        // Puts the email back in place of the displayed name so the user can retry
                        // the lookup.
                        enterSearchMode();
                        emailText.setText( backendUser.getEmail() );

                    });
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                    // activity does not finish after a failed invite.
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // onPostExecute runs on the UI thread, so this Handler binds to the main looper.
                // The 500 ms delay leaves the sending hint visible briefly before the activity
                // closes.
                new Handler().postDelayed(() -> {
                    InvitePhoneContactActivity.this.finish();
                }, 500);
            }

        }.execute();
    }

    private void checkEmailExists() {
        // Read on the UI thread before the task starts, because doInBackground must not touch
        // views.
        final String email = emailText.getText().toString();

        new AsyncTask<Void, Void, UserDTO>() {
            @Override
            protected UserDTO doInBackground(Void... voids) {
                UserDTO backendUser = null;
                try {
                    List<UserDTO> users = ZenroviaConnection.get(InvitePhoneContactActivity.this).searchUsersByEmail(email);
                    // Only the first match is used. An empty list gives null, which onPostExecute
                    // treats as not found.
                    backendUser = (users.size() == 0 ? null : users.get(0));

                } catch(RetrofitError error) {
                    // Only network errors are reported and cancelled. Any other RetrofitError
                    // leaves backendUser null and takes the not-found path.
                    if( error.isNetworkError() ) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Crouton.showText(InvitePhoneContactActivity.this, getResources().getString(R.string.invite_phone_contact_activity_network_error), Style.ALERT);
                            enterSearchMode();
                        });
                        // With the task cancelled, onPostExecute is skipped, so the search mode
                        // posted above stays.
                        cancel(true);
                        backendUser = null;
                    }
                }

                return backendUser;
            }

            @Override
            protected void onPostExecute( UserDTO backendUser ) {
                // A null result shows the no-user hint first. enterShareMode then switches the buttons
                // to share mode while the text stays.
                if( backendUser == null) {
                    enterSearchMode();
                    hintText.setText(getResources().getString(R.string.invite_phone_contact_activity_no_waever_with_this_email));
                    enterShareMode();
                } else {
                    enterConfirmMode(backendUser);
                    // Set after enterConfirmMode, which does not change the hint text itself.
                    hintText.setText(getResources().getString(R.string.invite_phone_contact_activity_waever_found));
                }
            }
        }.execute();
    }

    //region Static Starter

    public static void start(Context context, long groupId) {
        // The group id travels as the group_id extra that onCreate reads back.
        Intent i = new Intent( context, InvitePhoneContactActivity.class);
        i.putExtra(EXTRA_GROUP_ID , groupId);
        context.startActivity(i);
    }

    //endregion

    //region Binding

    @InjectView(R.id.text_hint)
    TextView hintText;

    /**
     * Holds the typed email, later the found user's name. The lookup and sendEmail both read its
     * text.
     */
    @InjectView(R.id.text_email_address)
    EditText emailText;

    @InjectView(R.id.progress)
    ProgressBar progressBar;

    @InjectView(R.id.button_share)
    ImageButton shareButton;

    @InjectView(R.id.button_action)
    ImageButton actionButton;

    //endregion

    //region Members

    private long groupId;

    Drawable editBackground;

    /**
     * The one key shared by start and onCreate.
     */
    private static final String EXTRA_GROUP_ID = "group_id";

    //endregion

    public void onSharePressed(){
        FlurryAgent.logEvent("Share Button Pressed");

        String title = getResources().getString(R.string.invite_phone_contact_activity_share_title);
        String message = getResources().getString(R.string.invite_phone_contact_activity_share_message);

        // Fixed label strings, not taken from resources.
        String buttonEmail = "Email";
        String buttonWhatsapp = "Whatsapp";

        AlertDialog.Builder ad = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setIcon(R.drawable.logo_zenrovia_menu_bar_2);

        // Positive sends email, negative opens WhatsApp, and dismissing the dialog does neither.
        ad.setPositiveButton(buttonEmail, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InvitePhoneContactActivity.this.sendEmail();
            }
        });

        ad.setNegativeButton(buttonWhatsapp, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InvitePhoneContactActivity.this.sendWhatsapp();
            }
        });
        ad.show();
    }

    public void sendEmail(){
        FlurryAgent.logEvent("Send Email Button Pressed");

        // The field's text, the email that found no user, becomes the EXTRA_EMAIL recipient.
        emailText.setEnabled(false);
        String inviteEmail = emailText.getText().toString();

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // With this type, queryIntentActivities lists the activities that accept an ACTION_SEND of
        // HTML.
        intent.setType("text/html");

        final PackageManager pm = this.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

        if ( ! matches.isEmpty() ) {
            for (ResolveInfo info: matches) {
                // Only activities whose package or class name contains "email", ignoring case, get
                // the extras and a chooser launch. If none match, nothing starts.
                if (info.activityInfo.packageName.toLowerCase().contains("email") || info.activityInfo.name.toLowerCase().contains("email") ) {
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_phone_contact_activity_share_email_text));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_phone_contact_activity_share_email_subject));
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ inviteEmail });
                    // Pins the intent to the matched package, so the chooser offers only that app.
                    intent.setPackage(info.activityInfo.packageName);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.hello_world)));
                }
            }
        }
    }

    public void sendWhatsapp() {
        FlurryAgent.logEvent("Send Whatsapp Button Pressed");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_phone_contact_activity_share_whatsapp_text));
        sendIntent.setType("text/plain");
        // Restricts the send to WhatsApp's package, so no app picker is shown.
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);
    }
}
