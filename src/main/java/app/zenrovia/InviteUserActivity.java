/*
 * Lets a user invite someone to a group by email. The screen moves between search, lookup, confirm
 * and share modes by changing the icon, listener and visibility of the same few widgets. A search
 * press looks the address up on the server in the background. A match switches to confirm mode,
 * where a tick press sends the invitation for the group id from the launch intent and then closes
 * the screen. No match leads to share mode, which offers an email or WhatsApp invitation through a
 * dialog. Network calls run in AsyncTasks, and view changes are made back on the main thread.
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

public class InviteUserActivity extends BaseInOutAppActivity {

    /**
     * Group the invitation is sent to; it is -1 when the launch intent carries no id.
     */
    private long groupId;

    /**
     * The email field's original background, kept so that search mode can restore it after confirm
     * mode removes it.
     */
    Drawable editBackground;

    @InjectView(R.id.text_hint)
    TextView hintText;

    @InjectView(R.id.text_email_address)
    EditText emailText;

    @InjectView(R.id.progress)
    ProgressBar progressBar;

    @InjectView(R.id.button_share)
    ImageButton shareButton;

    @InjectView(R.id.button_action)
    ImageButton actionButton;

    private static final String EXTRA_GROUP_ID = "group_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invite_user);
        this.groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);
        // The views are null until this call, so the background capture below must follow it and
        // come before enterSearchMode, which applies that drawable again.
        ButterKnife.inject(this);

        this.editBackground = emailText.getBackground();
        enterSearchMode();

        FlurryAgent.logEvent("Invite Users Screen");

    }

    /**
     * Resets to the starting state. It enables input again, restores the hint and background, and
     * points the action button at the lookup, which replaces any invite listener set by confirm
     * mode.
     */
    private void enterSearchMode() {
        actionButton.setImageResource(R.drawable.ic_action_search);
        actionButton.setOnClickListener(v -> enterCheckEmailMode());
        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        emailText.setEnabled(true);
        actionButton.setEnabled(true);
        hintText.setText(getResources().getString(R.string.invite_user_activity_add_by_email));
        emailText.setBackgroundDrawable(editBackground);
    }

    /**
     * Hides the search/confirm button and shows the share button. Callers set the hint text
     * themselves before entering this mode.
     */
    private void enterShareMode() {
        actionButton.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        actionButton.setEnabled(true);
        shareButton.setOnClickListener(v -> onSharePressed());
    }

    /**
     * Locks the field and the button while the lookup runs, so the address cannot change or be
     * submitted again in the middle of a request.
     */
    private void enterCheckEmailMode() {
        actionButton.setEnabled(false);
        emailText.setEnabled(false);
        hintText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        emailText.setEnabled(false);
        checkEmailExists();
        FlurryAgent.logEvent("User Look Up");
    }

    /**
     * Replaces the typed address with the found user's full name and drops the edit background, so
     * the field reads as a label. A tick press then invites this user.
     */
    private void enterConfirmMode(UserDTO userDTO) {
        actionButton.setImageResource(R.drawable.ic_action_tick_green);
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(v -> inviteUserAndFinish(userDTO));
        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        emailText.setBackgroundDrawable(null);
        emailText.setText(userDTO.getFirstName() + " " + userDTO.getLastName());
    }

    /**
     * Sends the invitation off the main thread. On success the screen closes half a second after
     * onPostExecute runs.
     */
    private void inviteUserAndFinish(UserDTO userDTO) {
        hintText.setText(getResources().getString(R.string.invite_user_activity_sending_invitation));
        actionButton.setEnabled(false);
        FlurryAgent.logEvent("User Invited");

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InviteUsersToGroupDTO body = new InviteUsersToGroupDTO();
                    body.setGroupId(groupId);
                    body.setUserIds(Arrays.asList(userDTO.getId()));
                    ZenroviaConnection.get(InviteUserActivity.this).inviteUsersToGroup(body);
                } catch (RetrofitError err) {
                    // Views may only be touched on the main thread, so the error handling is
                    // posted to it. The field was showing the user's name, so the original email
                    // is put back for a retry.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (err.isNetworkError()) {
                            Crouton.showText(InviteUserActivity.this,
                                    getResources().getString(R.string.invite_user_activity_network_error), Style.ALERT);
                        } else {
                            Crouton.showText(InviteUserActivity.this,
                                    getResources().getString(R.string.invite_user_activity_unknown_error), Style.ALERT);
                        }
                        enterSearchMode();
                        emailText.setText(userDTO.getEmail());
                    });
                    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
                    // screen does not finish after a failed invite.
                    cancel(true);
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This Handler is created on the main thread, so finish also runs there, 500 ms
                // later.
                new Handler().postDelayed(() -> finish(), 500);
            }

        };

        task.execute();


    }

    /**
     * Reads the address on the main thread before the task starts, because the background step
     * must not read views.
     */
    private void checkEmailExists() {
        final String email = emailText.getText().toString();

        AsyncTask<Void, Void, UserDTO> task = new AsyncTask<Void, Void, UserDTO>() {
            @Override
            protected UserDTO doInBackground(Void... params) {
                UserDTO userDTO = null;
                try {
                    List<UserDTO> users = ZenroviaConnection.get(InviteUserActivity.this).searchUsersByEmail(email);
                    // Only the first result is used. An empty list yields null, which
                    // onPostExecute treats as not found.
                    if (users.size() == 0) {
                        userDTO = null;
                    } else {
                        userDTO = users.get(0);
                    }
                } catch (RetrofitError err) {
                    userDTO = null;
                    if (err.isNetworkError()) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Crouton.showText(InviteUserActivity.this,
                                    getResources().getString(R.string.invite_user_activity_network_error), Style.ALERT);
                            enterSearchMode();
                        });
                        cancel(true);
                        return null;
                    }
                }

                return userDTO;
            }

            @Override
            protected void onPostExecute(UserDTO userDTO) {
                // enterSearchMode resets the hint, so the not-found message has to be set after
                // it. enterShareMode then swaps the action button for the share button.
                if (userDTO == null) {
                    enterSearchMode();
                    hintText.setText(getResources().getString(R.string.invite_user_activity_no_waever_with_this_email));
                    enterShareMode();
                } else {
                    enterConfirmMode(userDTO);
                    hintText.setText(getResources().getString(R.string.invite_user_activity_waever_found));
                }
            }
        };

        task.execute();

    }

    /**
     * Launch helper that puts the group id under the same key onCreate reads it from.
     */
    public static void start(Context context, long groupId) {
        Intent starter = new Intent(context, InviteUserActivity.class);
        starter.putExtra(EXTRA_GROUP_ID, groupId);
        context.startActivity(starter);
    }

    /**
     * Shows a dark dialog whose positive button sends an email invitation and whose negative
     * button opens WhatsApp.
     */
    public void onSharePressed(){

        FlurryAgent.logEvent("Share Button Pressed");

        final AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);


        String title=getResources().getString(R.string.invite_user_activity_share_title);
        String message=getResources().getString(R.string.invite_user_activity_share_message);
        String emailButtonLabel= "Email";
        String whatsappButtonLabel= "Whatsapp";


        ad.setTitle(title);
        ad.setMessage(message);
        ad.setIcon(R.drawable.logo_zenrovia_menu_bar_2);
        ad.setPositiveButton(emailButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                sendEmail();

            }
        });
        ad.setNegativeButton(whatsappButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                sendWhatsapp();
            }
        });

        ad.show();

    }

    /**
     * Disables the field, then asks the package manager for activities that accept ACTION_SEND
     * with text/html. When none resolve, nothing is launched.
     */
    public void sendEmail() {

        FlurryAgent.logEvent("Send Email Button Pressed");

        emailText.setEnabled(false);


        final String inviteEmail= emailText.getText().toString();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/html");

        final PackageManager pm = getPackageManager();

        final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

        if (!resInfo.isEmpty()){

            // Only offer the invitation to apps that look like e-mail clients
            for (ResolveInfo info : resInfo) {

                // Each match gets the invitation text, the subject and the typed address as
                // recipient, is pinned to that package, and is launched through a chooser. The
                // loop continues after a match, so each matching entry starts its own chooser.
                if (info.activityInfo.packageName.toLowerCase().contains("email") || info.activityInfo.name.toLowerCase().contains("email")) {

                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_user_activity_share_email_text));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_user_activity_share_email_subject));
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {inviteEmail});
                    sendIntent.setPackage(info.activityInfo.packageName);
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.hello_world)));

                }

            }
        }

    }

    /**
     * Sends the plain-text invitation straight to the WhatsApp package, with no chooser and no
     * recipient.
     */
    public void sendWhatsapp(){

        FlurryAgent.logEvent("Send Whatsapp Button Pressed");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_user_activity_share_whatsapp_text));
        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);

    }
}
