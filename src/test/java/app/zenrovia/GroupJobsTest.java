/*
 * Robolectric tests that drive the group, invitation, add-contact, about and avatar screens
 * against the backend run by Backend. setUp points the app at that server, wipes the local
 * database and Picasso's singleton, then registers a fresh user and signs the device in as that
 * user. The static helpers set up server state over plain HTTP, acting as other users (creating
 * and joining groups, uploading an avatar), and read notifications back to check results. Each
 * test seeds the server first, then calls Backend.sync so the device's database matches, and only
 * then opens a screen. From there it clicks views, follows each started activity and waits on a
 * condition before asserting against the server or the views.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.view.SingleTouchImageViewActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 30-35: groups, invitations, adding contacts, about and the full-screen avatar. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * The user signed in on the device for the current test. Backend.register builds the email
     * from a counter plus System.nanoTime, so each test gets a distinct server account.
     */
    private Backend.User me;

    @Before
    public void setUp() {
        // Backend.url starts the stub server on its first call and sets the zenrovia.api.endpoint
        // property on every call, so it must run before any activity or connection is built.
        Backend.url();
        Host.phoneBook();
        // a fresh device: the app keeps its database, and Picasso its loader threads, process-wide
        DatabaseFactory.wipeAll(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Registration goes over plain HTTP. signIn then logs in through the app's own connection
        // and stores the account with the session key from that login and the user id as user
        // data.
        me = Backend.register("Gina", "Groups");
        Backend.signIn(me);
    }

    /** A group the owner creates on the server and the members join. */
    private static long group(Backend.User owner, String name, boolean isPublic, Backend.User... members) {
        // Example: group(me, "Runners", true, bea, carl) posts invited_users_ids [bea.id,
        // carl.id]. Each member then accepts, so the server counts three members: the owner plus
        // two.
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("is_public", isPublic);
        JsonArray invited = new JsonArray();
        for (Backend.User member : members) {
            invited.add(new JsonPrimitive(member.id));
        }
        body.add("invited_users_ids", invited);
        // The POST goes through User.call, which appends the owner's session_key. The returned id
        // is what the invitation loop below matches against.
        long groupId = owner.call("POST", "/groups", body.toString()).getAsJsonObject().get("id").getAsLong();
        for (Backend.User member : members) {
            // Each member may hold invitations to several groups, so only the one whose group_id
            // equals the new group is accepted. If none matches, the member silently stays out.
            // With no members the loops do nothing, and the group holds only its owner.
            for (JsonElement invitation : notifications(member).getAsJsonArray("group_invitations")) {
                if (invitation.getAsJsonObject().get("group_id").getAsLong() == groupId) {
                    member.call("PATCH", "/group_invitations/" + invitation.getAsJsonObject().get("id").getAsLong(),
                            "{\"state\": \"accepted\"}");
                }
            }
        }
        return groupId;
    }

    /** Ids of the groups the user is invited to, from the user's notifications on the server. */
    private static Set<Long> invitedGroups(Backend.User user) {
        // A set, so repeated invitations to one group collapse to one id. An empty
        // group_invitations array gives an empty set.
        Set<Long> ids = new HashSet<>();
        for (JsonElement invitation : notifications(user).getAsJsonArray("group_invitations")) {
            ids.add(invitation.getAsJsonObject().get("group_id").getAsLong());
        }
        return ids;
    }

    private static JsonObject notifications(Backend.User user) {
        // With a null body, Backend.call sends the GET without a request body. User.call adds the
        // session key to the path.
        return user.call("GET", "/request_notifications", null).getAsJsonObject();
    }

    /** Gives the user an avatar on the server, as the profile settings upload it; answers its address. */
    private static String avatar(Backend.User user, byte[] png) throws IOException {
        // A multipart form with one part named avatar, holding the bytes as avatar.png of type
        // image/png.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("avatar", "avatar.png", RequestBody.create(MediaType.parse("image/png"), png))
                .build();
        // This request bypasses Backend.call, so the session key is appended here by hand and the
        // PATCH goes through its own OkHttpClient.
        Request request = new Request.Builder().url(Backend.url() + "/my_user?session_key=" + user.sessionKey)
                .patch(body).build();
        String answer = new OkHttpClient().newCall(request).execute().body().string();
        // The avatar_url from the answer is returned, so a test can compare it with the address a
        // screen passes on.
        return new JsonParser().parse(answer).getAsJsonObject().get("avatar_url").getAsString();
    }

    /** Waits for the condition while the device's clock runs on, so delayed work comes due. */
    private static void awaitWhileClockRuns(BooleanSupplier condition) {
        Host.await(() -> {
            // Before each check, the main looper's clock moves 100 ms ahead and runs the tasks
            // that come due, so work posted with a delay eventually runs and can make the
            // condition true.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
    /** Checks the row of the user with that id in a list, as a tap on it would. */
    private static void check(ListView list, long id) {
        // A linear scan by adapter item id. Only the first row with a matching id is clicked,
        // passing a freshly built row view. If no row matches, an AssertionError names the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The gallery: one picture, handed out as a content address. */
    public static class Pictures extends ContentProvider {
        static Uri uri() {
            // uri() must run before the address is handed to a screen. It registers this provider
            // for the authority and serves a 64×64 PNG through the shadow content resolver.
            Uri uri = Uri.parse("content://app.zenrovia.test.pictures/1.png");
            Robolectric.setupContentProvider(Pictures.class, uri.getAuthority());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Reads of the picture are answered by the stream supplier registered in uri(), so
            // query, insert, delete and update do nothing here.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void createGroupWithContactsInvitesThem() {
        Backend.User bea = Backend.register("Bea", "Member");
        Backend.User carl = Backend.register("Carl", "Member");
        group(me, "Friends", false, bea, carl);
        // The sync pulls the group just created on the server into the device's database before
        // MainActivity opens.
        Backend.sync();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_item_add_contact).performClick();
        AddContactActivity addContact = Host.next(main, AddContactActivity.class);
        addContact.findViewById(R.id.button_create_group).performClick();
        GroupCreationActivity activity = Host.next(addContact, GroupCreationActivity.class);
        ((EditText) activity.findViewById(R.id.text_group_name)).setText("Climbers");
        ((Spinner) activity.findViewById(R.id.spinner_public)).setSelection(1);
        activity.findViewById(R.id.image_group_icon).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture comes back as the data of a RESULT_OK intent, just as a gallery would
        // answer the ACTION_PICK request.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Pictures.uri()));
        Host.settle();
        // The sticky-header view wraps a plain ListView, and check needs that inner list to read
        // item ids from its adapter.
        ListView contacts = ((StickyListHeadersListView) activity.findViewById(R.id.list_contacts)).getWrappedList();
        check(contacts, bea.id);
        check(contacts, carl.id);
        activity.findViewById(R.id.button_create_group).performClick();
        Host.await(activity::isFinishing);

        // The created group's id comes from the screen's result intent. If the extra were absent,
        // the default of -1 would make the invitation checks fail.
        long groupId = shadowOf(activity).getResultIntent().getLongExtra(GroupCreationActivity.GROUP_ID, -1);
        assertTrue(invitedGroups(bea).contains(groupId));
        assertTrue(invitedGroups(carl).contains(groupId));
        JsonObject group = me.call("GET", "/groups/" + groupId, null).getAsJsonObject();
        assertEquals("Climbers", group.get("name").getAsString());
        // An icon_url under /uploads/ shows the picked picture was uploaded along with the group.
        assertTrue(group.get("icon_url").getAsString().contains("/uploads/"));
        assertFalse(group.get("is_public").getAsBoolean());
    }

    @Test
    public void groupDetailsSendsZenroviaToMembers() {
        Backend.User bea = Backend.register("Bea", "Member");
        Backend.User carl = Backend.register("Carl", "Member");
        long groupId = group(me, "Runners", true, bea, carl);
        Backend.sync();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_section_contacts).performClick();
        Host.settle();
        ListView groups = main.findViewById(R.id.list_phonebook_contacts);
        // The click passes a null view. Runners is the only group, so it is expected at position
        // 0.
        groups.performItemClick(null, 0, groups.getAdapter().getItemId(0));
        GroupDetailsActivity activity = Host.next(main, GroupDetailsActivity.class);
        assertEquals("Runners", ((TextView) activity.findViewById(R.id.text_group_name)).getText().toString());
        // 3 is the owner plus Bea and Carl, who joined through group().
        assertEquals(3, ((ListView) activity.findViewById(R.id.list_group_members)).getAdapter().getCount());

        activity.getActionBar().getCustomView().findViewById(R.id.button_send_zenrovia).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both members must each show exactly one entry under the server's "waeves" key before the
        // sender is checked.
        Host.await(() -> notifications(bea).getAsJsonArray("waeves").size() == 1
                && notifications(carl).getAsJsonArray("waeves").size() == 1);
        assertEquals(me.id, notifications(bea).getAsJsonArray("waeves").get(0).getAsJsonObject().get("sender_id").getAsLong());
    }

    @Test
    public void groupDetailsOfAGroupNotStoredYetLoadItFromTheServer() {
        // Olga owns the group and no sync follows, so the device has never stored it when the
        // screen opens.
        long groupId = group(Backend.register("Olga", "Owner"), "Hikers", true, me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity.class).putExtra("GROUP_ID", groupId);
        // the screen is up before its fetch of the group runs
        List<Runnable> held = new ArrayList<>();
        // Tasks started while the activity is set up are collected instead of run. The override is
        // then cleared, and the held tasks go to the real thread pool. This makes the screen
        // finish setup before its fetch of the group starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        GroupDetailsActivity activity = Robolectric.buildActivity(GroupDetailsActivity.class, intent).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);

        TextView name = activity.findViewById(R.id.text_group_name);
        // The name shows only after the background fetch answers and the screen fills it in.
        Host.await(() -> "Hikers".equals(name.getText().toString()));
    }

    @Test
    public void invitationSendsContactRequestAndGroupInvitation() {
        Backend.User bea = Backend.register("Bea", "Member");
        group(me, "Runners", false, bea);
        // Hikers has no members. The invitation screen is expected to list only Hikers, the one
        // group of mine Bea is not in, so the single row at position 0 is Hikers.
        long hikers = group(me, "Hikers", false);
        Backend.sync();

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        UserActivity.start(launcher, bea.id);
        UserActivity profile = Host.next(launcher, UserActivity.class);
        profile.findViewById(R.id.action_invite_to_group).performClick();
        InvitationActivity activity = Host.next(profile, InvitationActivity.class);

        // Tapping the connection-request area sends Bea a contact invitation, which the server
        // lists with me as its sender.
        activity.findViewById(R.id.container_connection_request).performClick();
        Host.await(() -> notifications(bea).getAsJsonArray("contact_invitations").size() == 1);
        assertEquals(me.id, notifications(bea).getAsJsonArray("contact_invitations").get(0).getAsJsonObject()
                .getAsJsonObject("sender").get("id").getAsLong());

        // 250 ms of main-looper time pass before the groups list is read, so delayed work on the
        // screen comes due.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        ListView groups = activity.findViewById(R.id.list_groups);
        assertEquals(1, groups.getAdapter().getCount());
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, groups.getAdapter().getItemId(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> invitedGroups(bea).contains(hikers));
    }

    @Test
    public void inviteUserByEmailIntoGroup() {
        Backend.User bea = Backend.register("Bea", "Member");
        long groupId = group(me, "Runners", false);
        Backend.sync();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_section_contacts).performClick();
        Host.settle();
        ListView groups = main.findViewById(R.id.list_phonebook_contacts);
        // The row for position 0 is built through the adapter, and its add-user button is clicked
        // directly.
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.button_add_user).performClick();
        InviteUserActivity activity = Host.next(main, InviteUserActivity.class);

        EditText email = activity.findViewById(R.id.text_email_address);
        email.setText(bea.email);
        // The first tap looks the email up, and the field then shows the found user's full name.
        // The second tap sends the invitation.
        activity.findViewById(R.id.button_action).performClick();
        Host.await(() -> email.getText().toString().equals("Bea Member"));
        activity.findViewById(R.id.button_action).performClick();
        // The clock-running wait lets any delayed finish come due.
        awaitWhileClockRuns(activity::isFinishing);
        assertTrue(invitedGroups(bea).contains(groupId));
    }

    @Test
    public void addContactThroughGroupOpensInviteForIt() {
        long groupId = group(me, "Runners", false);
        Backend.sync();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_item_add_contact).performClick();
        AddContactActivity activity = Host.next(main, AddContactActivity.class);
        ListView groups = activity.findViewById(R.id.list_available_groups);
        assertEquals(1, groups.getAdapter().getCount());
        // With a group stored, the create-group button is hidden and the group list offers the
        // existing group.
        assertEquals(View.GONE, activity.findViewById(R.id.button_create_group).getVisibility());
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, groups.getAdapter().getItemId(0));

        InviteUserActivity invite = Host.next(activity, InviteUserActivity.class);
        assertEquals(groupId, invite.getIntent().getLongExtra("group_id", -1));
        // The add-contact screen finishes itself once it hands off to the invite screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addContactWithoutGroupCreatesOneFirst() {
        // The sync runs with no groups on the server, so the screen offers only group creation.
        Backend.sync();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        AddContactActivity.start(launcher);
        AddContactActivity activity = Host.next(launcher, AddContactActivity.class);
        activity.findViewById(R.id.button_create_group).performClick();

        // The creation screen is built from the intent started for a result. Its result code and
        // intent are then handed back by hand through receiveResult.
        Intent creation = shadowOf(activity).getNextStartedActivityForResult().intent;
        GroupCreationActivity create = Robolectric.buildActivity(GroupCreationActivity.class, creation).setup().get();
        ((EditText) create.findViewById(R.id.text_group_name)).setText("Friends");
        create.findViewById(R.id.button_create_group).performClick();
        Host.await(create::isFinishing);
        shadowOf(activity).receiveResult(creation, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        // After the group is created, the add-contact screen opens the invite screen with the new
        // group's id in the group_id extra.
        InviteUserActivity invite = Host.next(activity, InviteUserActivity.class);
        long groupId = invite.getIntent().getLongExtra("group_id", -1);
        assertEquals("Friends", me.call("GET", "/groups/" + groupId, null).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void aboutShowsLicences() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_item_about).performClick();
        AboutActivity about = Host.next(main, AboutActivity.class);
        TextView crouton = about.findViewById(R.id.text_crouton_license);
        // The licence text is awaited rather than read at once.
        Host.await(() -> crouton.getText().toString().contains("Apache License"));
    }

    @Test
    public void avatarOpensFullScreen() throws IOException {
        Backend.User bea = Backend.register("Bea", "Pictured");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×30 picture, so the width checked at the end shows this image, not some other one,
        // reached the viewer.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = avatar(bea, png.toByteArray());
        // Bea joins one of my groups before the sync, so the device stores her before her profile
        // opens.
        group(me, "Runners", false, bea);
        Backend.sync();

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        UserActivity.start(launcher, bea.id);
        UserActivity profile = Host.next(launcher, UserActivity.class);
        // The icon is tapped only once it has a click listener, which the profile screen sets up
        // on its own schedule.
        Host.await(() -> profile.findViewById(R.id.image_user_icon).hasOnClickListeners());
        profile.findViewById(R.id.image_user_icon).performClick();
        SingleTouchImageViewActivity viewer = Host.next(profile, SingleTouchImageViewActivity.class);
        assertEquals(url, viewer.getIntent().getStringExtra("image"));
        ImageView image = viewer.findViewById(R.id.img);
        // The image load is awaited while the main looper's clock runs, so work posted to the main
        // thread can complete.
        awaitWhileClockRuns(() -> image.getDrawable() != null);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void groupWithoutNameIsNotCreated() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        GroupCreationActivity.start(launcher);
        GroupCreationActivity activity = Host.next(launcher, GroupCreationActivity.class);
        activity.findViewById(R.id.button_create_group).performClick();
        Host.settle();

        // An empty name leaves an error on the field and keeps the button enabled and the screen
        // open.
        assertNotNull(((EditText) activity.findViewById(R.id.text_group_name)).getError());
        assertTrue(activity.findViewById(R.id.button_create_group).isEnabled());
        assertFalse(activity.isFinishing());
        // An empty groups array on the server proves no creation request got through.
        assertEquals(0, me.call("GET", "/my_user_android", null).getAsJsonObject().getAsJsonArray("groups").size());
    }

    @Test
    public void unknownEmailOffersToShareByEmail() {
        long groupId = group(me, "Runners", false);
        Backend.sync();
        // An email app is registered for ACTION_SEND with type text/html, so sharing finds a
        // target to wrap in the chooser.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.email";
        mail.activityInfo.name = "com.example.email.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        InviteUserActivity.start(launcher, groupId);
        InviteUserActivity activity = Host.next(launcher, InviteUserActivity.class);
        ((EditText) activity.findViewById(R.id.text_email_address)).setText("nobody@example.org");
        activity.findViewById(R.id.button_action).performClick();
        // For an email the server does not know, the share button appears and the action button is
        // hidden.
        Host.await(() -> activity.findViewById(R.id.button_share).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.button_action).getVisibility());

        activity.findViewById(R.id.button_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT. That intent is aimed at the
        // registered package, with the typed address as its first recipient.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.email", send.getPackage());
        assertEquals("nobody@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void groupRefusedByServerUnlocksForm() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        GroupCreationActivity.start(launcher);
        GroupCreationActivity activity = Host.next(launcher, GroupCreationActivity.class);
        ((EditText) activity.findViewById(R.id.text_group_name)).setText("   ");
        activity.findViewById(R.id.button_create_group).performClick();
        assertFalse(activity.findViewById(R.id.button_create_group).isEnabled());
        Host.await(() -> activity.findViewById(R.id.button_create_group).isEnabled());

        assertEquals(activity.getString(R.string.group_creation_activity_server_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.text_group_name).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
