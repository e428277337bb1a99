/*
 * Robolectric tests that drive the notifications, profile, profile settings, user search and
 * report screens against a server reached through Backend. Each test registers users and prepares
 * server state with REST calls through Backend.User.call, then opens MainActivity through openMain
 * and clicks real views. It checks the outcome on screen and by querying the server again. setUp
 * runs Backend.url and Host.phoneBook before every test. The row helpers find list items by
 * searching their texts recursively, so tests address rows by visible wording rather than by
 * position.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.zenrovia.database.EventDatabase;
import app.zenrovia.tools.AccountUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 24-29: notifications, my profile, profile settings, another user, report, find people. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    /**
     * Runs before each test, so every test starts from the same Backend and Host preparation.
     */
    @Before
    public void setUp() {
        Backend.url();
        Host.phoneBook();
    }

    /**
     * Signs in and syncs before the activity is built, so MainActivity starts with the session
     * already in place; Host.settle is called after setup and before the screen is handed back.
     */
    private static MainActivity openMain(Backend.User me) {
        Backend.signIn(me);
        Backend.sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return main;
    }
    /**
     * Opens the notifications through the drawer item, as a user would, and takes the started
     * NotificationActivity from Host.next.
     */
    private static NotificationActivity openNotifications(Backend.User me) {
        MainActivity main = openMain(me);
        main.findViewById(R.id.drawer_item_notifications).performClick();
        return Host.next(main, NotificationActivity.class);
    }

    /** The shown notification row whose texts contain the given text. */
    private static View row(NotificationActivity screen, String text) {
        // The sticky-header list wraps a plain ListView, and the row search walks that inner
        // list's children.
        return row(((StickyListHeadersListView) screen.findViewById(R.id.list_notifications)).getWrappedList(), text);
    }

    /** The row of the list that has a text containing the given text, once it is shown. */
    private static View row(ListView list, String text) {
        // Host.await only receives a condition, so the row is looked up a second time once the
        // condition holds. Only attached children are searched, so a row scrolled out of view is
        // never found.
        Host.await(() -> find(list, text) != null);
        return find(list, text);
    }

    /**
     * Returns the first shown child, in child order, whose text tree contains the text, or null
     * when none does.
     */
    private static View find(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the shown row of the list that has the given text, as the list reports a tap. */
    private static void tap(ListView list, String text) {
        // The adapter position is derived from the row view itself. For example, a row shown as
        // the third child while the first visible position is 0 gets position 2.
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // performItemClick passes the item id as well, so the list's item click listener fires
        // with the same arguments a real tap would give.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * A TextView, and so also an EditText, matches on a case-sensitive substring of its text. A
     * ViewGroup is searched depth-first and returns on the first matching descendant; any other
     * view never matches.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks the other user up in the contacts array of the user's own record; an empty array gives
     * false.
     */
    private static boolean contactOf(Backend.User user, long otherId) {
        for (JsonElement contact : user.call("GET", "/my_user_android", null).getAsJsonObject().getAsJsonArray("contacts")) {
            if (contact.getAsJsonObject().get("id").getAsLong() == otherId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a contact request; the response is not read.
     */
    private static void requestContact(Backend.User from, Backend.User to) {
        from.call("POST", "/waevers", "{\"receiver_id\":" + to.id + "}");
    }

    /**
     * The event begins startsInSeconds from now and ends 3600 seconds later. For example, -7200
     * gives a begin two hours ago and an end one hour ago, so the event is already past; 3600
     * gives a start one hour ahead. The category is always 1.
     */
    private static long createEvent(Backend.User organiser, String name, long startsInSeconds) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("category_id", 1);
        body.addProperty("begin_time", Instant.now().plusSeconds(startsInSeconds).toString());
        body.addProperty("end_time", Instant.now().plusSeconds(startsInSeconds + 3600).toString());
        return organiser.call("POST", "/events", body.toString()).getAsJsonObject().get("id").getAsLong();
    }

    /**
     * True only when the event id appears in the confirmed list of the user's own events.
     */
    private static boolean takesPart(Backend.User user, long eventId) {
        for (JsonElement event : user.call("GET", "/mine/events", null).getAsJsonObject().getAsJsonArray("confirmed")) {
            if (event.getAsJsonObject().get("id").getAsLong() == eventId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The member list is read as the given viewer sees the group.
     */
    private static JsonArray members(Backend.User viewer, long groupId) {
        return viewer.call("GET", "/groups/" + groupId, null).getAsJsonObject().getAsJsonArray("members");
    }

    /**
     * The name is placed inside the JSON string literal as it is. The group is public and invites
     * exactly one user.
     */
    private static long createGroupInviting(Backend.User creator, String name, Backend.User invitee) {
        String body = "{\"name\":\"" + name + "\",\"is_public\":true,\"invited_users_ids\":[" + invitee.id + "]}";
        return creator.call("POST", "/groups", body).getAsJsonObject().get("id").getAsLong();
    }

    /** The list of the past page of my activities. */
    private static ListView pastActivities(MainActivity main) {
        // Several MyActivitiesFragment pages can exist, so the one whose filter argument is the
        // past-events query is chosen. Its view must already be created for getView to return the
        // list.
        for (Fragment page : main.getFragmentManager().getFragments()) {
            if (page instanceof MyActivitiesFragment
                    && EventDatabase.QUERY_MY_PAST_EVENTS.equals(page.getArguments().getString("filter"))) {
                return ((StickyListHeadersListView) page.getView().findViewById(R.id.list_my_events)).getWrappedList();
            }
        }
        // Failing with AssertionError makes the calling test fail when the past page is not
        // attached.
        throw new AssertionError("no past activities page");
    }

    /**
     * Opens user search through the drawer's find-people item.
     */
    private static SearchUserActivity openSearch(Backend.User me) {
        MainActivity main = openMain(me);
        main.findViewById(R.id.drawer_item_find_people).performClick();
        return Host.next(main, SearchUserActivity.class);
    }

    /** Job 24: the drawer counts the unread request, opening the list marks it read, accepting reaches the server. */
    @Test
    public void notificationsListRequestsMarkThemReadAndAcceptAnApplication() {
        // Ben's application to Ann's event gives Ann exactly one unread request, which the drawer
        // counter must show as 1.
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User ben = Backend.register("Ben", "Applicant");
        long event = createEvent(ann, "Squash", 3600);
        ben.call("POST", "/applications", "{\"event_id\":" + event + "}");
        MainActivity main = openMain(ann);
        TextView count = main.findViewById(R.id.text_drawer_notification_count);
        assertEquals("1", count.getText().toString());

        main.findViewById(R.id.drawer_item_notifications).performClick();
        NotificationActivity screen = Host.next(main, NotificationActivity.class);
        // The request row is found by its wording, and its title must carry the applicant's full
        // name.
        View request = row(screen, "wants to join you for");
        assertEquals("Ben Applicant", ((TextView) request.findViewById(R.id.text_title)).getText().toString());
        request.findViewById(R.id.button_accept).performClick();
        // The accept is only counted once the server lists Ben among the confirmed participants.
        // After that, the drawer counter must be hidden.
        Host.await(() -> takesPart(ben, event));
        assertEquals(View.GONE, count.getVisibility());
    }

    /** Job 25: my own row in the notifications opens my profile, filled from the device and the server. */
    @Test
    public void ownNotificationRowOpensMyProfile() {
        Backend.User ann = Backend.register("Ann", "Member");
        Backend.User ben = Backend.register("Ben", "Creator");
        // Ann is invited on creation, so the group starts with the creator as its only member.
        long group = createGroupInviting(ben, "Climbers", ann);
        NotificationActivity screen = openNotifications(ann);

        row(screen, "invited you to the group").findViewById(R.id.button_accept).performClick();
        // Two members means Ann's accept reached the server. After that, the list shows a row
        // about her joining, titled "You" because it is her own action.
        Host.await(() -> members(ben, group).size() == 2);
        View joined = row(screen, "joined the group");
        assertEquals("You", ((TextView) joined.findViewById(R.id.text_title)).getText().toString());
        joined.findViewById(R.id.image_icon).performClick();
        MyUserActivity profile = Host.next(screen, MyUserActivity.class);
        assertEquals("Ann Member", ((TextView) profile.findViewById(R.id.text_username)).getText().toString());
        // The status view becomes visible only after the profile's later load, so it is awaited
        // rather than checked at once.
        Host.await(() -> profile.findViewById(R.id.text_zenrovia_status).getVisibility() == View.VISIBLE);
    }

    /** Job 26: names, a visibility and the password saved from the settings take effect. */
    @Test
    public void profileSettingsChangeNamesPrivacyAndPassword() {
        Backend.User ann = Backend.register("Ann", "Settings");
        MainActivity main = openMain(ann);
        main.findViewById(R.id.drawer_item_profile_settings).performClick();
        // Name, age visibility and a password change are entered together, and the current
        // password authorises the change.
        ProfileSettingsActivity screen = Host.next(main, ProfileSettingsActivity.class);
        ((EditText) screen.findViewById(R.id.text_username)).setText("Anna Maria Renamed");
        ((Spinner) screen.findViewById(R.id.spinner_visibility_age)).setSelection(2);
        ((EditText) screen.findViewById(R.id.text_new_password)).setText("newsecret");
        ((EditText) screen.findViewById(R.id.text_new_password_confirm)).setText("newsecret");
        ((EditText) screen.findViewById(R.id.text_current_password)).setText(ann.password);
        screen.findViewById(R.id.button_save).performClick();
        // Waiting for the screen to finish marks the end of the save.
        Host.await(screen::isFinishing);

        JsonObject me = ann.call("GET", "/my_user_android", null).getAsJsonObject();
        // The single name field is expected to be split at its first space: "Anna" becomes the
        // first name and "Maria Renamed" the last name.
        assertEquals("Anna", me.get("first_name").getAsString());
        assertEquals("Maria Renamed", me.get("last_name").getAsString());
        // Spinner position 2 is expected to arrive on the server as private_contacts_only.
        assertEquals("private_contacts_only",
                ann.call("GET", "/privacy_setting", null).getAsJsonObject().get("age_allowed_for").getAsString());
        // A sign-in with the new password is posted, and the account manager must now hold the new
        // password too.
        Backend.call("POST", "/session", "{\"email\":\"" + ann.email + "\",\"password\":\"newsecret\"}");
        assertEquals("newsecret", AccountManager.get(screen).getPassword(AccountUtils.getZenroviaAccount(screen)));
    }

    @Test
    public void savingBeforeThePrivacySettingsLoadedKeepsThemOnTheServer() {
        Backend.User ann = Backend.register("Ann", "Private");
        // The server's privacy setting is set to something other than the starting value before
        // the screen opens.
        ann.call("PATCH", "/privacy_setting", "{\"age_allowed_for\":\"private_contacts_only\"}");
        openMain(ann);
        // the screen is up before its load of the privacy settings runs
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks started during setup are only collected in held and never run, so the
        // screen's load of the privacy settings does not happen.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ProfileSettingsActivity screen = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        // The executor override is removed right after setup, so the tasks started by the save run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);

        ((EditText) screen.findViewById(R.id.text_username)).setText("Ann Renamed");
        screen.findViewById(R.id.button_save).performClick();
        Host.await(screen::isFinishing);

        // The save still stores the name, but the privacy value set on the server must be
        // unchanged rather than replaced by the unloaded form's values.
        assertEquals("Renamed", ann.call("GET", "/my_user_android", null).getAsJsonObject().get("last_name").getAsString());
        assertEquals("private_contacts_only",
                ann.call("GET", "/privacy_setting", null).getAsJsonObject().get("age_allowed_for").getAsString());
    }

    /** Job 27: another user's profile, opened from a name search, sends a zenrovia and offers an invitation. */
    @Test
    public void foundUserGetsAZenroviaAndCanBeInvited() {
        Backend.User ann = Backend.register("Ann", "Poking");
        Backend.User ben = Backend.register("Ben", "Pokedwithaname");
        SearchUserActivity search = openSearch(ann);
        EditText input = search.findViewById(R.id.text_message_input);
        // The query is a lowercase fragment of Ben's last name, and pressing Enter in the input
        // starts the search.
        input.setText("pokedwith");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = search.findViewById(R.id.list_search_results);
        row(results, "Ben Pokedwithaname").findViewById(R.id.image_user_icon).performClick();
        UserActivity profile = Host.next(search, UserActivity.class);
        // The profile fills in later, so the test waits until the shown name is Ben's.
        Host.await(() -> "Ben Pokedwithaname".equals(((TextView) profile.findViewById(R.id.text_username)).getText().toString()));

        profile.findViewById(R.id.shake_icon).performClick();
        // The zenrovia is only sent after the confirmation dialog's positive button, and the
        // server must then list exactly one for Ben.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> ben.call("GET", "/request_notifications", null).getAsJsonObject().getAsJsonArray("waeves").size() == 1);
        profile.findViewById(R.id.action_invite_to_group).performClick();
        Intent invite = shadowOf(profile).getNextStartedActivity();
        assertEquals(InvitationActivity.class.getName(), invite.getComponent().getClassName());
        // The invite intent must name Ben's id; the default of -1 would fail this check.
        assertEquals(ben.id, invite.getLongExtra("user_id", -1));
    }

    /** Job 28: a participant of my past event is reported from his profile. */
    @Test
    public void participantOfAPastEventIsReported() {
        Backend.User ann = Backend.register("Ann", "Organising");
        Backend.User ben = Backend.register("Ben", "Unreliable");
        // Starting two hours ago puts the event on the past page. Accepting Ben's application
        // makes him a participant there.
        long event = createEvent(ann, "Tennis", -7200);
        long application = ben.call("POST", "/applications", "{\"event_id\":" + event + "}")
                .getAsJsonObject().get("id").getAsLong();
        ann.call("PATCH", "/applications/" + application, "{\"accepted\":true}");
        MainActivity main = openMain(ann);
        main.findViewById(R.id.drawer_section_my_activities).performClick();
        Host.settle();
        tap(pastActivities(main), "Tennis");
        MyEventDetailsActivity details = Host.next(main, MyEventDetailsActivity.class);

        ListView participants = details.findViewById(R.id.list_participants);
        tap(participants, "Ben");
        UserActivity profile = Host.next(details, UserActivity.class);
        View report = profile.findViewById(R.id.action_report_for_event);
        // The report action appears only after the profile has loaded, so the test waits for it.
        Host.await(() -> report.getVisibility() == View.VISIBLE);
        report.performClick();
        ReportUserActivity reportScreen = Host.next(profile, ReportUserActivity.class);
        ListView events = reportScreen.findViewById(R.id.list_shared_events);
        // A shared event must be chosen before the report is sent, and success is shown as a
        // toast.
        tap(events, "Tennis");
        reportScreen.findViewById(R.id.button_report).performClick();
        Host.settle();
        assertEquals(reportScreen.getString(R.string.user_service_reported_user), ShadowToast.getTextOfLatestToast());
    }

    /** Job 29: phone-book emails of users are recommended; the invite is shared. */
    @Test
    public void phoneBookEmailsRecommendUsersAndTheAppIsShared() {
        Backend.User ann = Backend.register("Ann", "Searching");
        Backend.User ben = Backend.register("Ben", "Inbook");
        Map<String, Object> entry = new HashMap<>();
        // A fake phone-book row carries Ben's registered email under a different display name, id
        // 7.
        entry.put(ContactsContract.Contacts._ID, 7L);
        entry.put(ContactsContract.Contacts.DISPLAY_NAME, "Benny");
        entry.put(ContactsContract.CommonDataKinds.Email.ADDRESS, ben.email);
        Host.addRow(ContactsContract.CommonDataKinds.Email.CONTENT_URI, entry);
        SearchUserActivity screen = openSearch(ann);

        ListView recommended = screen.findViewById(R.id.list_contacts);
        // The recommendation must show the server's name "Ben Inbook", not the phone-book name
        // "Benny".
        row(recommended, "Ben Inbook");
        screen.findViewById(R.id.action_whatsapp).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing must start an ACTION_SEND whose text is the app's share string.
        assertEquals(screen.getString(R.string.navigation_drawer_share_whatsapp_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A contact request accepted in the notifications makes both contacts on the server. */
    @Test
    public void acceptedContactRequestMakesContactsOnServer() {
        Backend.User ann = Backend.register("Ann", "Notified");
        Backend.User ben = Backend.register("Ben", "Asking");
        requestContact(ben, ann);
        NotificationActivity screen = openNotifications(ann);

        View request = row(screen, "would like to connect");
        // A contact request row must offer the accept button.
        assertEquals(View.VISIBLE, request.findViewById(R.id.button_accept).getVisibility());
        request.findViewById(R.id.button_accept).performClick();
        // The contact must show up on both sides: first awaited for Ann, then checked for Ben.
        Host.await(() -> contactOf(ann, ben.id));
        assertTrue(contactOf(ben, ann.id));
    }

    /** An event invitation accepted in the notifications makes me take part. */
    @Test
    public void acceptedEventInvitationJoinsTheEvent() {
        Backend.User ann = Backend.register("Ann", "Invited");
        Backend.User ben = Backend.register("Ben", "Host");
        long event = createEvent(ben, "Bowling", 3600);
        // The invitation is sent to Ann alone.
        ben.call("POST", "/event_invitations", "{\"event_id\":" + event + ",\"user_ids\":[" + ann.id + "]}");
        NotificationActivity screen = openNotifications(ann);

        View invitation = row(screen, "invited you to the activity");
        assertEquals("Ben Host", ((TextView) invitation.findViewById(R.id.text_title)).getText().toString());
        invitation.findViewById(R.id.button_accept).performClick();
        // The accept counts only once the event is in Ann's confirmed list.
        Host.await(() -> takesPart(ann, event));
    }

    /** A declined group invitation leaves me out of the group. */
    @Test
    public void declinedGroupInvitationDoesNotJoin() {
        Backend.User ann = Backend.register("Ann", "Declining");
        Backend.User ben = Backend.register("Ben", "Inviting");
        long group = createGroupInviting(ben, "Runners", ann);
        NotificationActivity screen = openNotifications(ann);

        row(screen, "invited you to the group").findViewById(R.id.button_decline).performClick();
        // The invitation has to leave Ann's pending group invitations. The group must still hold
        // only its creator, and a declined row must appear.
        Host.await(() -> ann.call("GET", "/request_notifications", null).getAsJsonObject()
                .getAsJsonArray("group_invitations").size() == 0);
        assertEquals(1, members(ben, group).size());
        row(screen, "declined the invitation to the group");
    }

    /** A wrong current password is refused on the device and the password stays. */
    @Test
    public void wrongCurrentPasswordKeepsThePassword() {
        Backend.User ann = Backend.register("Ann", "Careful");
        MainActivity main = openMain(ann);
        main.findViewById(R.id.drawer_item_profile_settings).performClick();
        ProfileSettingsActivity screen = Host.next(main, ProfileSettingsActivity.class);
        ((EditText) screen.findViewById(R.id.text_new_password)).setText("newsecret");
        ((EditText) screen.findViewById(R.id.text_new_password_confirm)).setText("newsecret");
        EditText current = screen.findViewById(R.id.text_current_password);
        // The new password and its confirmation match, so only the current password is wrong.
        current.setText("wrong1");
        screen.findViewById(R.id.button_save).performClick();
        Host.settle();

        // The refusal appears as an error on the current-password field, and the screen stays
        // open.
        assertEquals(screen.getString(R.string.profile_settings_activity_incorrect_password), current.getError().toString());
        assertFalse(screen.isFinishing());
        // A sign-in with the old password is posted, to show the password was kept.
        Backend.call("POST", "/session", "{\"email\":\"" + ann.email + "\",\"password\":\"" + ann.password + "\"}");
    }
}
