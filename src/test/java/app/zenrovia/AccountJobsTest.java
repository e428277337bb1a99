/*
 * Robolectric tests that drive the account flows through the real activities and services: logging
 * in, registering, resetting a password, re-entering a refused password, logging out from the
 * drawer and running a sync. Each test creates its server users with Backend.register, types into
 * EditText fields and calls performClick, then passes Host.await a condition on the result, or
 * calls Host.settle, before asserting. The account framework and the sync framework are imitated
 * by binding AuthenticatorService and SyncService directly and calling their binder interfaces.
 * Because setUp runs before every test, each test starts after Backend.url, Host.phoneBook and a
 * Crouton cancel.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.zenrovia.chat.ChatService;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.sync.AuthenticatorService;
import app.zenrovia.sync.SyncService;
import app.zenrovia.sync.ZenroviaProvider;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.MyProfile;

import com.google.gson.JsonObject;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2-7: log in, register, reset password, re-enter password, log out, sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The application context, the same object the helpers fetch again with
     * RuntimeEnvironment.getApplication; account and database checks use it when no activity is at
     * hand.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // JUnit runs this before every test method, so these two calls come before any other
        // Backend or Host use in a test.
        Backend.url();
        Host.phoneBook();
        // a Crouton left showing by an earlier test would hold back the next one
        Crouton.cancelAllCroutons();
    }

    private AccountActivity openLoginScreen() {
        // ARG_CREATE_NEW_ACCOUNT true asks for a fresh account; the re-entry test checks that the
        // authenticator's intent carries false instead. ARG_OPEN_MAIN_ACTIVITY true is why the
        // login and register tests expect MainActivity to be started next.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra(AccountActivity.ARG_CREATE_NEW_ACCOUNT, true)
                .putExtra(AccountActivity.ARG_OPEN_MAIN_ACTIVITY, true);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked at once.
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static void logIn(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.text_email)).setText(email);
        ((EditText) activity.findViewById(R.id.text_password)).setText(password);
        // The click only starts the login; callers wait with Host.await before checking its
        // outcome.
        activity.findViewById(R.id.button_login).performClick();
    }

    /** Opens the register form from the login screen and fills it in; returns the form. */
    private static View fillRegisterForm(AccountActivity activity, String email) {
        activity.findViewById(R.id.button_register).performClick();
        // The register form is looked up only after Host.settle, so the form opened by the click
        // is in place by then.
        Host.settle();
        // Fields are looked up inside the form because text_email and text_password also exist on
        // the login screen, where activity.findViewById could return the login field instead.
        View form = activity.findViewById(R.id.container_register_fragment);
        ((EditText) form.findViewById(R.id.text_first_name)).setText("Rita");
        ((EditText) form.findViewById(R.id.text_last_name)).setText("Register");
        ((EditText) form.findViewById(R.id.text_email)).setText(email);
        ((EditText) form.findViewById(R.id.text_password)).setText("secret2");
        ((EditText) form.findViewById(R.id.text_password_confirm)).setText("secret2");
        // The password secret2 is the one the avatar test later uses to build its Backend.User for
        // the new account.
        return form;
    }

    /** Whether a view of the activity's window (e.g. a Crouton) shows the text. */
    private static boolean shows(Activity activity, int textId) {
        return shows(activity.getWindow().getDecorView(), activity.getString(textId));
    }

    /**
     * Depth-first search of the view tree that returns true at the first TextView whose text
     * equals the string exactly; a TextView that merely contains it does not match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void loginCreatesAccountAndOpensMain() {
        Backend.User user = Backend.register("Ann", "Login");
        AccountActivity activity = openLoginScreen();
        logIn(activity, user.email, user.password);
        // Logging in is finished once an account of type zenrovia.app exists, so the account id
        // and token read below are already stored.
        Host.await(() -> AccountUtils.accountExists(activity, "zenrovia.app"));

        // The expected id is boxed to Long so that both sides of assertEquals are objects compared
        // by value.
        assertEquals(Long.valueOf(user.id), AccountUtils.getZenroviaAccountId(activity));
        assertNotNull(AccountUtils.getZenroviaAuthToken(activity));
        // getNextStartedActivity gives the earliest started intent not yet taken, so MainActivity
        // must be the first activity started by the login.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsLoginErrorOnEmail() {
        Backend.User user = Backend.register("Wanda", "Wrong");
        AccountActivity activity = openLoginScreen();
        // Prefixing "not" guarantees a password that differs from the real one.
        logIn(activity, user.email, "not" + user.password);
        EditText email = activity.findViewById(R.id.text_email);
        Host.await(() -> email.getError() != null);

        // The failure message is set as the error of the email field, not the password field.
        assertEquals(activity.getString(R.string.login_fragment_login_failed), email.getError().toString());
        assertFalse(AccountUtils.accountExists(activity, "zenrovia.app"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerWithAvatarCreatesUserAccountAndOpensMain() throws Exception {
        AccountActivity activity = openLoginScreen();
        // nanoTime makes the address unique for each run, so the server cannot reject it as taken.
        String email = "rita" + System.nanoTime() + "@example.org";
        View form = fillRegisterForm(activity, email);

        // the gallery hands back a picture for the avatar
        File picture = new File(app.getCacheDir(), "avatar.png");
        // A 40x40 ARGB_8888 bitmap written as PNG serves as the picked picture.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.image_user_icon).performClick();
        // Clicking the avatar starts an activity for result; that same intent is answered below
        // with RESULT_OK and the file URI, as a gallery would answer.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Host.settle();

        form.findViewById(R.id.button_register).performClick();
        Host.await(() -> AccountUtils.accountExists(activity, "zenrovia.app"));

        long id = AccountUtils.getZenroviaAccountId(activity);
        // The new user is rebuilt from the stored account id and token, so the profile is fetched
        // with the session the device holds.
        Backend.User user = new Backend.User(email, "secret2", id, AccountUtils.getZenroviaAuthToken(activity));
        JsonObject profile = user.call("GET", "/users/" + id, null).getAsJsonObject();
        assertEquals("Rita", profile.get("first_name").getAsString());
        // An avatar_url under /uploads/ shows that the picture reached the server with the
        // registration.
        assertTrue(profile.get("avatar_url").getAsString().contains("/uploads/"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerWithTakenEmailFailsOnEmailField() {
        Backend.User existing = Backend.register("Tina", "Taken");
        AccountActivity activity = openLoginScreen();
        View form = fillRegisterForm(activity, existing.email);
        form.findViewById(R.id.button_register).performClick();
        EditText email = form.findViewById(R.id.text_email);
        Host.await(() -> email.getError() != null);

        // This error text is a literal string, not a string resource as in the other error checks.
        assertEquals("Registration failed", email.getError().toString());
        assertFalse(AccountUtils.accountExists(activity, "zenrovia.app"));
    }

    @Test
    public void registerWithMismatchedConfirmationFailsOnConfirmField() {
        AccountActivity activity = openLoginScreen();
        View form = fillRegisterForm(activity, "mia" + System.nanoTime() + "@example.org");
        EditText confirm = form.findViewById(R.id.text_password_confirm);
        // Only the confirmation is changed after the form is filled, so the password mismatch is
        // the sole error.
        confirm.setText("secret3");
        form.findViewById(R.id.button_register).performClick();
        // Host.settle is enough here, with no await, and the test then expects no account to
        // exist.
        Host.settle();

        assertNotNull(confirm.getError());
        assertEquals(activity.getString(R.string.register_fragment_confirm_password), confirm.getError().toString());
        assertFalse(AccountUtils.accountExists(activity, "zenrovia.app"));
    }

    @Test
    public void resetPasswordConfirmsForKnownEmail() {
        Backend.User user = Backend.register("Rose", "Reset");
        AccountActivity activity = openLoginScreen();
        ((EditText) activity.findViewById(R.id.text_email)).setText(user.email);
        activity.findViewById(R.id.button_forgot_password).performClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The confirmation is found anywhere in the window, e.g. in a Crouton, by the text search
        // in shows.
        Host.await(() -> shows(activity, R.string.reset_password_dialog_fragment_check_email));
    }

    @Test
    public void resetPasswordOfUnknownEmailShowsError() {
        AccountActivity activity = openLoginScreen();
        ((EditText) activity.findViewById(R.id.text_email)).setText("nobody" + System.nanoTime() + "@example.org");
        activity.findViewById(R.id.button_forgot_password).performClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.await(() -> shows(activity, R.string.reset_password_dialog_fragment_reset_error));
    }

    /** Asks the app's authenticator for a token, as the account framework does. */
    private Bundle askAuthenticatorForToken(Account account) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent()));
        AtomicReference<Bundle> result = new AtomicReference<>();
        // result.get() is read as soon as getAuthToken returns, so a bundle comes back only if
        // onResult ran before that; onError and onRequestContinued store nothing and leave it
        // null.
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result.set(bundle);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, account, "full_token", new Bundle());
        return result.get();
    }

    @Test
    public void refusedTokenAsksForPasswordAndOnlyChangesIt() throws Exception {
        Backend.User user = Backend.register("Paul", "Password");
        Backend.signIn(user);
        Account account = AccountUtils.getZenroviaAccount(app);
        // the password is changed elsewhere and the device's session ends on the server
        user.call("PATCH", "/my_credentials", "{\"password\":\"secret1\",\"new_password\":\"secret9\"}");
        // With the password changed and the session deleted on the server, the sync below is
        // expected to leave the device without a token.
        Backend.call("DELETE", "/session?session_key=" + AccountUtils.getZenroviaAuthToken(app), null);
        Backend.sync();
        assertNull(AccountUtils.getZenroviaAuthToken(app));

        // Without a valid token the authenticator answers with an intent under KEY_INTENT instead
        // of a token.
        Intent reenter = askAuthenticatorForToken(account).getParcelable(AccountManager.KEY_INTENT);
        // The default of true means an intent without the extra fails this check, as it would for
        // a create-account intent.
        assertFalse(reenter.getBooleanExtra(AccountActivity.ARG_CREATE_NEW_ACCOUNT, true));
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, reenter).setup().get();
        assertEquals(user.email, ((EditText) activity.findViewById(R.id.text_email)).getText().toString());
        ((EditText) activity.findViewById(R.id.text_password)).setText("secret9");
        activity.findViewById(R.id.button_login).performClick();
        // Finishing the activity marks the end of the re-login; the asserts then show that the
        // password changed, no second account was added, no other activity was started and a token
        // can be had again.
        Host.await(activity::isFinishing);

        assertEquals("secret9", AccountManager.get(app).getPassword(account));
        assertEquals(1, AccountManager.get(app).getAccountsByType("zenrovia.app").length);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(askAuthenticatorForToken(account).getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void logoutFromDrawerWipesDataRemovesAccountAndEndsSession() {
        Backend.User user = Backend.register("Lola", "Logout");
        Backend.signIn(user);
        // The sync and settle come before reading the session key and checking that the user row
        // exists, so the logout has local data to wipe.
        Backend.sync();
        Host.settle();
        String sessionKey = AccountUtils.getZenroviaAuthToken(app);
        assertTrue(DatabaseFactory.getUserDatabase(app).userExists(user.id));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // ChatService must be running before logout for the later check that it stopped to mean
        // anything.
        assertTrue(chatServiceRunning());
        main.findViewById(R.id.drawer_item_logout).performClick();
        Host.settle();

        assertFalse(AccountUtils.accountExists(app, "zenrovia.app"));
        assertFalse(DatabaseFactory.getUserDatabase(app).userExists(user.id));
        assertFalse(chatServiceRunning());
        // The old session key is tried until the server refuses it; a refused call throws
        // IllegalStateException, which counts as the session having ended.
        Host.await(() -> {
            try {
                Backend.call("GET", "/my_user_android?session_key=" + sessionKey, null);
                return false;
            } catch (IllegalStateException refused) {
                return true;
            }
        });
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Runs a sync through the app's SyncService, as the sync framework does after requestSync. */
    private boolean chatServiceRunning() {
        // Asks the activity manager for at most 100 running services and looks for ChatService by
        // class name.
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(100)) {
            if (service.service.getClassName().equals(ChatService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private void syncThroughService() throws Exception {
        // Binds SyncService directly and calls startSync on its ISyncAdapter binder, as the sync
        // framework would after a sync request.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent()));
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // the sync adapter takes requests from the system only
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // onFinished is the only callback that stores anything, so finished stays null until the
        // sync reports an end.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, ZenroviaProvider.getAuthority(), AccountUtils.getZenroviaAccount(app), new Bundle());
        // the sync thread closes the database at its end; the main thread runs what it started after that
        for (int i = 0; i < 500 && finished.get() == null; i++) {
            Thread.sleep(20);
        }
        Host.settle();
        assertFalse(finished.get().hasError());
    }

    @Test
    public void syncBringsProfileGroupsAndNotificationsIntoLocalDb() throws Exception {
        Backend.User me = Backend.register("Sam", "Sync");
        Backend.User friend = Backend.register("Gina", "Group");
        Backend.User stranger = Backend.register("Carl", "Contact");
        // The friend's group invites the test user, who then accepts the first group invitation
        // from request_notifications, making the user a member next to the friend.
        long groupId = friend.call("POST", "/groups", "{\"name\":\"Climbers\",\"invited_users_ids\":[" + me.id + "]}")
                .getAsJsonObject().get("id").getAsLong();
        long invitationId = me.call("GET", "/request_notifications", null).getAsJsonObject()
                .getAsJsonArray("group_invitations").get(0).getAsJsonObject().get("id").getAsLong();
        me.call("PATCH", "/group_invitations/" + invitationId, "{\"state\":\"accepted\"}");
        // The stranger is linked to the test user only through this waever, so the sync must bring
        // that user in for userExists to hold.
        stranger.call("POST", "/waevers", "{\"receiver_id\":" + me.id + "}");
        me.call("PATCH", "/availability", "{\"available_categories_ids\":[3]}");

        Backend.signIn(me);
        // Signing in is expected to have requested a sync; the sync is then run by hand through
        // the service.
        assertTrue(Backend.syncRequested());
        syncThroughService();

        // The profile name is first and last name joined by a space, as registered: Sam and Sync.
        assertEquals("Sam Sync", MyProfile.get(app).getName());
        assertEquals("Climbers", GroupDatabase.getGroup(app, groupId).getName());
        assertTrue(DatabaseFactory.getGroupDatabase(app).isMember(friend.id, groupId));
        assertTrue(DatabaseFactory.getUserDatabase(app).userExists(stranger.id));
        // Exactly one available category, id 3, matches the availability set on the server.
        try (Cursor available = DatabaseFactory.getCategoryDatabase(app).getAvailableCategories()) {
            assertTrue(available.moveToFirst());
            assertEquals(3, available.getLong(available.getColumnIndexOrThrow(CategoryDatabase.ID)));
            assertEquals(1, available.getCount());
        }
        // Exactly one notification is unread after the sync, and its type is contact_invitation.
        try (Cursor unread = DatabaseFactory.getNotificationDatabase(app).getUnreadNotifications()) {
            assertTrue(unread.moveToFirst());
            assertEquals("contact_invitation", unread.getString(unread.getColumnIndexOrThrow(NotificationDatabase.TYPE)));
            assertEquals(1, unread.getCount());
        }
    }
}
