/*
 * Robolectric tests of events, availabilities and interests that drive the app's screens against
 * the live backend. Each test registers fresh users and often creates events on the server
 * directly through event(), then signs the device in with home() and clicks through activities,
 * dialogs and lists. Results are checked in the UI and by querying the server as one of the users.
 * setUp empties the app's databases before each test, so nothing carries over. find and collect
 * walk view trees to reach widgets that have no ids, and the nested Calendars provider supplies an
 * in-memory calendar for the calendar test.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.zenrovia.chat.EventChatActivity;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.util.CheckableImageView;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.eventwizard.AddEventActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 14-23: events (wizard, details, join, cancel, calendar, maps), availabilities, interests. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Backend.url();
        Host.phoneBook();
        // The app's databases outlive a single test, so they are emptied before each one.
        DatabaseFactory.wipeAll(context);
    }

    /** Signs the device in as the user, syncs, and opens the home screen. */
    private MainActivity home(Backend.User user) {
        Backend.signIn(user);
        Backend.sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling after setup lets the home screen finish loading before a test reads its lists.
        Host.settle();
        return main;
    }

    /** A group of the organiser's that the others have joined, so they are the organiser's contacts. */
    private static void friends(Backend.User organiser, Backend.User... others) {
        // Builds a comma-separated id list: users with ids 4 and 9 give "4,9", which fills the
        // JSON array of invitees.
        StringBuilder ids = new StringBuilder();
        for (Backend.User other : others) {
            ids.append(ids.length() == 0 ? "" : ",").append(other.id);
        }
        // One group named Friends is created, with all the others invited at once.
        organiser.call("POST", "/groups", "{\"name\":\"Friends\",\"invited_users_ids\":[" + ids + "]}");
        for (Backend.User other : others) {
            // Each invited user reads their pending group invitations and accepts each of them.
            JsonArray invitations = other.call("GET", "/request_notifications", null).getAsJsonObject().getAsJsonArray("group_invitations");
            for (JsonElement invitation : invitations) {
                other.call("PATCH", "/group_invitations/" + invitation.getAsJsonObject().get("id").getAsLong(), "{\"state\":\"accepted\"}");
            }
        }
    }

    private static void clickNext(AddEventActivity wizard) {
        View next = wizard.findViewById(R.id.button_wizard_next);
        // Fails with a message when the page is incomplete, instead of clicking a disabled button
        // that does nothing.
        assertTrue("the page is complete", next.isEnabled());
        next.performClick();
        Host.settle();
    }

    /** Picks the day in the shown date dialog by tapping its calendar cell. */
    private static void pickDate(DateTime day) {
        // Takes the most recently shown dialog as the date dialog; its decor view holds the
        // calendar.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Scrolling first makes the wanted month render, so its cells exist to be collected.
        find(dialog, CalendarPickerView.class).scrollToDate(day.toDate());
        Host.settle();
        List<CalendarCellView> cells = new ArrayList<>();
        collect(dialog, CalendarCellView.class, cells);
        CalendarCellView picked = null;
        for (CalendarCellView cell : cells) {
            // isCurrentMonth skips neighbouring months' cells shown in the same grid. Both sides
            // are compared at the start of the day, so the time of day does not matter; if several
            // cells match, the last one wins.
            if (cell.isCurrentMonth() && dayOf(cell).equals(day.withTimeAtStartOfDay())) {
                picked = cell;
            }
        }
        // Clicking the cell itself goes through the calendar's own selection handling.
        picked.performClick();
        Host.settle();
    }

    /** The day a calendar cell stands for, kept in its (package-private) descriptor tag. */
    private static DateTime dayOf(CalendarCellView cell) {
        try {
            // The tag's class is not public, so getDate is looked up on its runtime class and made
            // accessible before it is invoked.
            Method getDate = cell.getTag().getClass().getMethod("getDate");
            getDate.setAccessible(true);
            return new DateTime(getDate.invoke(cell.getTag())).withTimeAtStartOfDay();
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Sets the time in the shown time dialog and confirms it. */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's time and then confirms with the positive button, as a tap would.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static void pickFirstCategory(AddEventActivity wizard) {
        StickyListHeadersListView categories = (StickyListHeadersListView) wizard.findViewById(R.id.list_event_categories);
        // Clicks the inner list with no view; the wizard's listener receives position 0 and the
        // adapter's id for it.
        categories.getWrappedList().performItemClick(null, 0, categories.getAdapter().getItemId(0));
    }

    /**
     * Runs the wizard from the stream's add-event item: category, name, tomorrow 10:00-12:00 at the
     * device's position named place, for the contacts picked on the Who page.
     */
    private ActivityController<AddEventActivity> createEvent(MainActivity main, String name, boolean inviteContacts) {
        // A last known GPS fix is set, so the location page has a position to use.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.137);
        here.setLongitude(11.575);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<AddEventActivity> controller = openWizard(main);
        AddEventActivity wizard = controller.get();
        pickFirstCategory(wizard);
        ((EditText) wizard.findViewById(R.id.edit_event_name)).setText(name);
        // Page one: the first category and the event name.
        clickNext(wizard);

        DateTime tomorrow = DateTime.now().plusDays(1);
        // Page two: tomorrow, from 10:00 to 12:00, with the date picked before the times.
        wizard.findViewById(R.id.button_from_date).performClick();
        Host.settle();
        pickDate(tomorrow);
        wizard.findViewById(R.id.button_from_time).performClick();
        Host.settle();
        pickTime(10, 0);
        wizard.findViewById(R.id.button_to_time).performClick();
        Host.settle();
        pickTime(12, 0);
        clickNext(wizard);

        ((EditText) wizard.findViewById(R.id.text_location_name)).setText("Marienplatz");
        // Page three: the place name, with the position taken from the fix set above.
        clickNext(wizard);

        if (inviteContacts) {
            ((Spinner) wizard.findViewById(R.id.spinner_group_restriction)).setSelection(1);
            // Selection 1 of the restriction spinner limits the event to contacts, which the first
            // test later finds on the server as authorization level "contacts".
            Host.settle();
            ExpandableListView contacts = (ExpandableListView) wizard.findViewById(R.id.list_users);
            // A freshly made view for the first contact group; clicking its checkbox picks that
            // group.
            View group = contacts.getExpandableListAdapter().getGroupView(0, false, null, contacts);
            group.findViewById(R.id.checkbox).performClick();
            Host.settle();
        }
        // Leaves the wizard on the page after Who, where the caller may change more before its own
        // next click submits.
        clickNext(wizard);
        return controller;
    }

    private static ActivityController<AddEventActivity> openWizard(MainActivity main) {
        // Goes through the menu item, so the test also checks which activity it starts; that
        // intent then builds the wizard.
        shadowOf(main).clickMenuItem(R.id.action_add_event);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddEventActivity> controller = Robolectric.buildActivity(AddEventActivity.class, intent).setup();
        Host.settle();
        return controller;
    }

    /** A public event of the organiser's tomorrow 10:00-12:00 at Marienplatz, made on the server. */
    private static long event(Backend.User organiser, String name) {
        return event(organiser, name, null);
    }

    private static long event(Backend.User organiser, String name, String genderLimit) {
        // Tomorrow at 10:00 on the local clock, converted to UTC before it is sent as an ISO
        // string.
        return event(organiser, name, genderLimit, DateTime.now().plusDays(1).withTime(10, 0, 0, 0).toDateTime(DateTimeZone.UTC));
    }

    private static long event(Backend.User organiser, String name, String genderLimit, DateTime begin) {
        JsonObject body = new JsonObject();
        body.addProperty("category_id", 2);
        body.addProperty("name", name);
        body.addProperty("begin_time", begin.toString());
        // Ends two hours after the start: a begin at 08:00 UTC gives an end at 10:00 UTC.
        body.addProperty("end_time", begin.plusHours(2).toString());
        body.addProperty("latitude", 48.137);
        body.addProperty("longitude", 11.575);
        body.addProperty("location_name", "Marienplatz");
        body.addProperty("is_public", true);
        body.addProperty("authorization_level", "anyone");
        // A null limit is written as JSON null.
        body.addProperty("gender_limit", genderLimit);
        return organiser.call("POST", "/events", body.toString()).getAsJsonObject().get("id").getAsLong();
    }

    /** Taps the event's tile in the stream, which opens its details. */
    private static AvailabilityDetailsActivity openFromStream(MainActivity main, long eventId) {
        AdapterView<?> stream = (AdapterView<?>) main.findViewById(R.id.list_events_far_far_away);
        // The stream fills asynchronously, so this waits for the event's tile before clicking it.
        Host.await(() -> positionOf(stream, eventId) >= 0);
        // With a null view, the stream's listener still receives the position and the event id.
        stream.performItemClick(null, positionOf(stream, eventId), eventId);
        return Host.next(main, AvailabilityDetailsActivity.class);
    }

    private static int positionOf(AdapterView<?> list, long id) {
        // Linear scan by item id; -1 means the item is not listed yet.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Opens My activities from the drawer and taps the event there. */
    private static MyEventDetailsActivity openFromMyActivities(MainActivity main, long eventId) {
        // The drawer section shows My activities, a sticky-header list whose wrapped ListView
        // holds the rows.
        main.findViewById(R.id.drawer_section_my_activities).performClick();
        Host.settle();
        ListView list = ((StickyListHeadersListView) main.findViewById(R.id.list_my_events)).getWrappedList();
        Host.await(() -> positionOf(list, eventId) >= 0);
        list.performItemClick(null, positionOf(list, eventId), eventId);
        return Host.next(main, MyEventDetailsActivity.class);
    }

    private static JsonArray notifications(Backend.User user, String kind) {
        // The kind names one array of the notification object, such as "applications",
        // "event_invitations" or "group_invitations".
        return user.call("GET", "/request_notifications", null).getAsJsonObject().getAsJsonArray(kind);
    }

    /** The ids of the events and availabilities the user's stream gets from the server. */
    private static List<Long> streamOf(Backend.User user) {
        List<Long> ids = new ArrayList<>();
        // An empty filter body asks for the user's unfiltered stream.
        for (JsonElement event : user.call("POST", "/filtered/events", "{}").getAsJsonArray()) {
            ids.add(event.getAsJsonObject().get("id").getAsLong());
        }
        return ids;
    }

    /** The id of one of the user's availabilities as others' streams get it. */
    private static long availabilityOf(Backend.User user, Backend.User viewer) {
        for (JsonElement event : viewer.call("POST", "/filtered/events", "{}").getAsJsonArray()) {
            JsonObject o = event.getAsJsonObject();
            // Takes the first availability whose organiser is the given user, skipping events and
            // other users' availabilities.
            if (o.get("is_availability").getAsBoolean() && o.get("organiser_id").getAsLong() == user.id) {
                return o.get("id").getAsLong();
            }
        }
        // Fails the test when the viewer's stream holds no such entry.
        throw new AssertionError("no availability");
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    // ---------- 14. create an event through the wizard ----------

    @Test
    public void createEventThroughWizardReachesServerWithInviteesAndShowsInMyActivities() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User bob = Backend.register("Bob", "Guest");
        // Bob joins Ann's group, so he shows up as her contact on the Who page.
        friends(ann, bob);
        MainActivity main = home(ann);

        AddEventActivity wizard = createEvent(main, "Squash night", true).get();
        // This final click submits, and the wizard finishing afterwards is what the next line
        // checks.
        clickNext(wizard);
        assertTrue(wizard.isFinishing());

        // Ann's confirmed events on the server must hold exactly this one.
        JsonArray mine = ann.call("GET", "/mine/events", null).getAsJsonObject().getAsJsonArray("confirmed");
        assertEquals(1, mine.size());
        JsonObject event = mine.get(0).getAsJsonObject();
        assertEquals("Squash night", event.get("name").getAsString());
        assertEquals("Marienplatz", event.get("location_name").getAsString());
        assertEquals("contacts", event.get("authorization_level").getAsString());
        // Bob, as the invited contact, has exactly one event invitation.
        JsonArray invitations = notifications(bob, "event_invitations");
        assertEquals(1, invitations.size());

        // The event then opens from My activities, with its name in the category text.
        MyEventDetailsActivity details = openFromMyActivities(main, event.get("id").getAsLong());
        assertEquals("Squash night", ((TextView) details.findViewById(R.id.text_category)).getText().toString());
    }

    @Test
    public void participantLimitTypedThenUncheckedIsNotSent() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User bob = Backend.register("Bob", "Guest");
        Backend.User bea = Backend.register("Bea", "Guest");
        friends(ann, bob, bea);
        AddEventActivity wizard = createEvent(home(ann), "Squash night", true).get();
        CheckBox limit = wizard.findViewById(R.id.checkbox_limit_participants);
        // Checks the limit box, types 1 and unchecks the box again, which leaves a value in the
        // field behind an unchecked box.
        limit.performClick();
        ((EditText) wizard.findViewById(R.id.text_user_limit)).setText("1");
        limit.performClick();
        clickNext(wizard);

        // Each guest accepts their own invitation by id, two guests in all on an event where a
        // limit of 1 was typed.
        for (Backend.User guest : new Backend.User[] {bob, bea}) {
            long invitation = notifications(guest, "event_invitations").get(0).getAsJsonObject().get("id").getAsLong();
            guest.call("PATCH", "/event_invitations/" + invitation, "{\"state\": \"accepted\"}");
        }
    }

    @Test
    public void whenPageCompletesAfterPickingAStartDateAndKeepsItsTimesOnRecreation() {
        MainActivity main = home(Backend.register("Ann", "Organiser"));
        ActivityController<AddEventActivity> controller = openWizard(main);
        pickFirstCategory(controller.get());
        clickNext(controller.get());

        // The start time is picked before any date, then a start date two days ahead.
        controller.get().findViewById(R.id.button_from_time).performClick();
        Host.settle();
        pickTime(8, 0);
        controller.get().findViewById(R.id.button_from_date).performClick();
        Host.settle();
        pickDate(DateTime.now().plusDays(2));
        // Picking the start date after the time must be enough to complete the page.
        assertTrue("a start date keeps the end's own time", controller.get().findViewById(R.id.button_wizard_next).isEnabled());

        // recreate runs the save and restore cycle of a configuration change; the picked 8:00 and
        // the enabled next button must survive it.
        controller.recreate();
        Host.settle();
        assertTrue(((TextView) controller.get().findViewById(R.id.button_from_time)).getText().toString().contains("8:00"));
        assertTrue(controller.get().findViewById(R.id.button_wizard_next).isEnabled());
    }

    @Test
    public void competitiveChoiceSurvivesTheWizardsRestoreAfterProcessDeath() {
        ActivityController<AddEventActivity> controller = createEvent(home(Backend.register("Ann", "Organiser")), "Squash", false);
        controller.get().findViewById(R.id.checkbox_competitive).performClick();

        // Writes the saved state into a parcel and reads it back, as a restore after process death
        // does; anything in the state that cannot be parcelled fails here.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A new wizard built from the same intent and the parcelled state plays the part of the
        // restarted process.
        AddEventActivity restored = Robolectric.buildActivity(AddEventActivity.class, controller.get().getIntent())
                .setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        Host.settle();

        assertTrue(((CheckBox) restored.findViewById(R.id.checkbox_competitive)).isChecked());
    }

    // ---------- 15. view an event or an availability ----------

    @Test
    public void viewEventFromStreamShowsItsDetailsAndParticipants() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User bob = Backend.register("Bob", "Guest");
        Backend.User cid = Backend.register("Cid", "Player");
        long id = event(ann, "Tennis doubles");
        // Cid applies and is accepted, so the event has one participant; Bob only views it.
        long application = cid.call("POST", "/applications", "{\"event_id\":" + id + "}").getAsJsonObject().get("id").getAsLong();
        ann.call("PATCH", "/applications/" + application, "{\"accepted\":true}");

        AvailabilityDetailsActivity details = openFromStream(home(bob), id);
        // Waits until the participant list has loaded its single row.
        Host.await(() -> ((ListView) details.findViewById(R.id.list_participants)).getCount() == 1);

        assertEquals("Tennis doubles", ((TextView) details.findViewById(R.id.text_category)).getText().toString());
        assertEquals("Ann Organiser", ((TextView) details.findViewById(R.id.text_organiser_name)).getText().toString());
        assertEquals("Marienplatz", ((TextView) details.findViewById(R.id.text_where)).getText().toString());
    }

    @Test
    public void viewAvailabilityShowsOrganisersOpenAvailabilities() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User bob = Backend.register("Bob", "Guest");
        // Ann's location is set, so Bob's view can show a distance to her.
        ann.call("PATCH", "/location", "{\"latitude\":48.137,\"longitude\":11.575}");
        // Two category ids, which become the two rows of her availability list.
        ann.call("PATCH", "/availability", "{\"available_categories_ids\":[27,42]}");

        // availabilityOf reads the id from Bob's stream on the server, the same entry his device's
        // stream lists.
        AvailabilityDetailsActivity details = openFromStream(home(bob), availabilityOf(ann, bob));

        Host.await(() -> ((ListView) details.findViewById(R.id.list_availability_for_user)).getCount() == 2);
        assertTrue(((TextView) details.findViewById(R.id.text_distance)).getText().length() > 0);
    }

    @Test
    public void anEventThatIsOverShowsItsOrganiserInsteadAndLeavesNoEmptyScreen() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        // Begins a day ago, so the event is over when it is opened.
        long id = event(ann, "Yesterday's run", null, DateTime.now(DateTimeZone.UTC).minusDays(1));
        MainActivity main = home(ann);
        // Waits until the sync has stored the event before opening its details by id.
        Host.await(() -> EventDatabase.getEvent(context, id) != null);

        AvailabilityDetailsActivity.start(main, id);
        AvailabilityDetailsActivity details = Host.next(main, AvailabilityDetailsActivity.class);

        // Instead of showing details, the screen starts the organiser's profile and finishes
        // itself.
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    // ---------- 16. event details with its chat page ----------

    @Test
    public void myEventDetailsChatPageOpensTheAttendeesRoom() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        long id = event(ann, "Pub quiz");
        MainActivity main = home(ann);
        MyEventDetailsActivity details = openFromMyActivities(main, id);

        // The action bar button switches the pager to the chat page, index 1.
        details.getActionBar().getCustomView().findViewById(R.id.button_chat_or_info).performClick();
        Host.settle();
        ViewPager pager = (ViewPager) details.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // The pager adapter's item 1 is the chat fragment, whose view is the room list.
        ListView rooms = (ListView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).getView();
        Host.await(() -> rooms.getAdapter() != null);
        // Row 0 is the attendees' room, for the organiser too.
        assertEquals(details.getString(R.string.event_chat_activity_group_chat), rooms.getItemAtPosition(0));
        // A null view is enough, because the room is chosen by position.
        rooms.performItemClick(null, 0, 0);

        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals(EventChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    // ---------- 17. join an event ----------

    @Test
    public void joiningAPublicEventSendsAnApplicationTheOrganiserSees() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User bob = Backend.register("Bob", "Guest");
        long id = event(ann, "Tennis doubles");
        AvailabilityDetailsActivity details = openFromStream(home(bob), id);

        // Join asks for confirmation in a dialog, and only its positive button sends the
        // application.
        details.findViewById(R.id.button_join_event_onDetail).performClick();
        Host.settle();
        confirmDialog();

        // Afterwards the details finish, Ann has one application from Bob, and the stored event's
        // state is pending.
        assertTrue(details.isFinishing());
        JsonArray applications = notifications(ann, "applications");
        assertEquals(1, applications.size());
        assertEquals(bob.id, applications.get(0).getAsJsonObject().get("user_id").getAsLong());
        assertEquals(EventStateDatabase.EventState.REQUEST_PENDING, EventDatabase.getEvent(context, id).getState());
    }

    @Test
    public void joiningAnEventTheServerRefusesLeavesItUnjoined() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User bob = Backend.register("Bob", "Guest");
        // Created with the gender limit "male", an event the server refuses Bob's application to.
        long id = event(ann, "Men's football", "male");
        AvailabilityDetailsActivity details = openFromStream(home(bob), id);

        details.findViewById(R.id.button_join_event_onDetail).performClick();
        Host.settle();
        confirmDialog();

        // No application reaches Ann, and the local state stays NONE, so a refused request leaves
        // the event unjoined.
        assertEquals(0, notifications(ann, "applications").size());
        assertEquals(EventStateDatabase.EventState.NONE, EventDatabase.getEvent(context, id).getState());
    }

    // ---------- 18. cancel my event ----------

    @Test
    public void cancellingMyEventRemovesItFromTheStream() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        Backend.User bob = Backend.register("Bob", "Guest");
        long id = event(ann, "Pub quiz");
        // Bob's stream holds the event before the cancel, so its absence afterwards comes from the
        // cancel.
        assertTrue(streamOf(bob).contains(id));
        MyEventDetailsActivity details = openFromMyActivities(home(ann), id);

        // Cancels through the menu and then confirms the dialog.
        shadowOf(details).clickMenuItem(R.id.action_cancel_event);
        Host.settle();
        confirmDialog();

        // The server marks the event cancelled, and Bob's stream no longer lists it.
        assertTrue(bob.call("GET", "/events/" + id, null).getAsJsonObject().get("cancelled").getAsBoolean());
        assertFalse(streamOf(bob).contains(id));
    }

    // ---------- 19. add an event to the system calendar ----------

    @Test
    public void addingAnEventToTheCalendarInsertsItIntoTheChosenCalendar() {
        // Registers the Calendars provider below under the calendar authority, so the app's
        // queries and inserts on calendar URIs go to it.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        Backend.User ann = Backend.register("Ann", "Organiser");
        long id = event(ann, "Tennis doubles");
        AvailabilityDetailsActivity details = openFromStream(home(Backend.register("Bob", "Guest")), id);

        // Tapping the time text asks which calendar to use, and the only one listed is Personal.
        details.findViewById(R.id.text_when).performClick();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Personal", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(0);
        Host.settle();

        // The inserted event carries the title, and its start matches the locally stored start in
        // millis.
        Cursor entries = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertTrue(entries.moveToFirst());
        assertEquals("Tennis doubles", entries.getString(entries.getColumnIndexOrThrow(CalendarContract.Events.TITLE)));
        assertEquals(EventDatabase.getEvent(context, id).getStart().getMillis(), entries.getLong(entries.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)));
        // After inserting, the app opens a view intent on a calendar time URI.
        Intent calendar = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertTrue(calendar.getData().toString().startsWith("content://com.android.calendar/time/"));
    }

    // ---------- 20. show an event's place in a maps app ----------

    @Test
    public void showingThePlaceOpensAMapsAppAtTheEventsPosition() {
        // Registers an activity that can view http links with the default category, so a maps link
        // has somewhere to go.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapsActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maps, filter);
        long id = event(Backend.register("Ann", "Organiser"), "Tennis doubles");
        AvailabilityDetailsActivity details = openFromStream(home(Backend.register("Bob", "Guest")), id);

        details.findViewById(R.id.text_where).performClick();

        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The link carries the position with six decimals and the place name in parentheses:
        // 48.137 becomes 48.137000.
        assertEquals("http://maps.google.com/maps?q=loc:48.137000,11.575000 (Marienplatz)", map.getData().toString());
    }

    @Test
    public void showingThePlaceWithoutAMapsAppTellsSo() {
        long id = event(Backend.register("Ann", "Organiser"), "Tennis doubles");
        AvailabilityDetailsActivity details = openFromStream(home(Backend.register("Bob", "Guest")), id);

        // With no activity able to take the link, the app shows a toast instead.
        details.findViewById(R.id.text_where).performClick();

        assertEquals(details.getString(R.string.maps_utils_no_map_app), ShadowToast.getTextOfLatestToast());
    }

    // ---------- 21. an organiser's open availabilities ----------

    @Test
    public void availabilityMarkerListsTheOrganisersOpenAvailabilities() throws Exception {
        Backend.User ann = Backend.register("Ann", "Chooser");
        // Ann has two open availability categories and no event, and Bob sees her on the map.
        ann.call("PATCH", "/availability", "{\"available_categories_ids\":[27,42]}");
        MainActivity main = home(Backend.register("Bob", "Guest"));

        shadowOf(main).clickMenuItem(R.id.action_map);
        Host.settle();
        GoogleMap map = find(main.findViewById(R.id.container_mapview), MapView.class).getMap();
        // Taps the info window of the marker whose text names Ann.
        for (Marker marker : Host.markers(map)) {
            if (marker.toString().contains("by Ann Chooser")) {
                Host.tapInfoWindow(map, marker);
            }
        }

        ChooseEventFromAvailabilityActivity chooser = Host.next(main, ChooseEventFromAvailabilityActivity.class);
        ListView list = (ListView) chooser.findViewById(R.id.list);
        // The chooser lists two entries here; picking the first starts event details with that
        // entry's id as EVENT_ID.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent details = shadowOf(chooser).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(list.getItemIdAtPosition(0), details.getLongExtra(EventDetailsActivity.EVENT_ID, -1));
    }

    // ---------- 22. set the categories I am available for ----------

    private AvailabiltyActivity openAvailability(MainActivity main) {
        // The user icon in the action bar opens the availability screen.
        main.getActionBar().getCustomView().findViewById(R.id.button_user_icon).performClick();
        return Host.next(main, AvailabiltyActivity.class);
    }

    private static ListView interests(AvailabiltyActivity activity) {
        // Rows of the interest categories, taken from the wrapped list inside the sticky-header
        // list.
        return ((StickyListHeadersListView) activity.findViewById(R.id.list_interest_categories)).getWrappedList();
    }

    @Test
    public void settingAvailabilitiesReachesServerAndArmsTheHourlyAlarm() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        AvailabiltyActivity availability = openAvailability(home(ann));
        ListView list = interests(availability);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // Picking two categories switches availability on.
        assertTrue(((CompoundButton) availability.findViewById(R.id.switch_availability)).isChecked());

        availability.getActionBar().getCustomView().findViewById(R.id.button_done).performClick();
        Host.settle();

        // Done finishes the screen.
        assertTrue(availability.isFinishing());
        // The server holds both categories, and an hourly repeating alarm aimed at
        // AlarmBroadcastReceiver is armed.
        JsonArray server = ann.call("GET", "/availability", null).getAsJsonArray();
        assertEquals(2, server.size());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(AlarmBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void turningAvailabilityOffClearsItOnServerAndCancelsTheAlarm() {
        Backend.User ann = Backend.register("Ann", "Organiser");
        MainActivity main = home(ann);
        AvailabiltyActivity availability = openAvailability(main);
        ((CompoundButton) availability.findViewById(R.id.switch_availability)).setChecked(true);
        availability.getActionBar().getCustomView().findViewById(R.id.button_done).performClick();
        Host.settle();
        // Switching on and saving arms exactly one alarm.
        assertEquals(1, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // Reopened, switched off and saved, availability is cleared on the server and no alarm
        // remains.
        availability = openAvailability(main);

        ((CompoundButton) availability.findViewById(R.id.switch_availability)).setChecked(false);
        availability.getActionBar().getCustomView().findViewById(R.id.button_done).performClick();
        Host.settle();

        assertEquals(0, ann.call("GET", "/availability", null).getAsJsonArray().size());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void turningAvailabilityOffWhileTheServerFailsStillCancelsTheAlarm() {
        MainActivity main = home(Backend.register("Ann", "Organiser"));
        AvailabiltyActivity availability = openAvailability(main);
        ((CompoundButton) availability.findViewById(R.id.switch_availability)).setChecked(true);
        availability.getActionBar().getCustomView().findViewById(R.id.button_done).performClick();
        // Arms the alarm first, while the server is still reachable.
        Host.settle();
        availability = openAvailability(main);

        ((CompoundButton) availability.findViewById(R.id.switch_availability)).setChecked(false);
        // no server answers there
        System.setProperty("zenrovia.api.endpoint", "http://127.0.0.1:9");
        // This save cannot reach a server, yet the alarm must still be cancelled.
        availability.getActionBar().getCustomView().findViewById(R.id.button_done).performClick();
        Host.settle();
        Backend.url();

        assertEquals(0, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    // ---------- 23. choose my interests ----------

    @Test
    public void droppingAnInterestRemovesItFromTheAvailabilityChoices() {
        AvailabiltyActivity availability = openAvailability(home(Backend.register("Ann", "Organiser")));
        // Number of availability choices before an interest is dropped.
        int before = interests(availability).getCount();
        availability.findViewById(R.id.button_my_interests).performClick();
        MyInterestsActivity myInterests = Host.next(availability, MyInterestsActivity.class);
        GridView grid = (GridView) myInterests.findViewById(R.id.list_categories);
        CheckableImageView icon = find(grid, CheckableImageView.class);
        // The first checkable icon in the grid is an interest that is currently checked.
        assertTrue(icon.isChecked());

        // The icon's parent is the grid cell, whose position the grid can report.
        View cell = (View) icon.getParent();
        int position = grid.getPositionForView(cell);
        // Clicking that cell unchecks the interest.
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        Host.settle();

        // Back on the availability screen, the choices shrink by exactly one.
        Host.await(() -> interests(availability).getCount() == before - 1);
    }

    // ---------- helpers reaching into views and stand-ins ----------

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        // First match in depth-first, parent-before-children order; when nothing matches, get(0)
        // throws IndexOutOfBoundsException.
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // The view itself is added before its children are visited.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The device's calendar provider: calendars and events tables in SQLite. */
    public static class Calendars extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, created with the provider and gone with it.
            db = SQLiteDatabase.create(null);
            // Table names match the last path segment of the calendar content URIs, which every
            // method below uses as the table name.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT, eventLocation TEXT)");
            // A single calendar, with id 3 and the name Personal, which is all the app's chooser
            // can list.
            db.execSQL("INSERT INTO calendars (_id, calendar_displayName) VALUES (3, 'Personal')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No grouping or having; the URI's last segment, for example "events", picks the
            // table.
            return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended, or with -1 appended when the insert
            // fails.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete(uri.getLastPathSegment(), selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
        }
    }
}
