/*
 * Robolectric tests that drive the app's home screens against a live backend: each test registers
 * fresh users, builds server data through Backend calls, places the simulated device, opens
 * MainActivity and checks what the lists, map and dialogs show. setUp resets the device-side state
 * (database, filter settings, phone book) before each test, and tearDown lets started work finish
 * after it. The tests chain the helpers in a fixed order: server data first, then placeDevice,
 * then openMain, then screen actions, each followed by Host.settle so loaders and services run
 * before anything is asserted. Rows are compared as sets of adapter ids, so their order on screen
 * does not matter.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.util.FilterPreferenceManager;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 8-13: the stream, its map and filters, the shake screen, my activities, contacts and groups. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The application of the running test; placeDevice reaches its location service and broadcasts
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh device: the app's database and filter settings outlive a test's application. */
    @Before
    public void setUp() throws Exception {
        Backend.url();
        // Empties the phone book rows kept in Host's static map and registers its provider under
        // the contacts authority again.
        Host.phoneBook();
        // The wipe has to come before getInstance, so the database opened for this test starts
        // empty.
        DatabaseFactory.wipeAll(app);
        DatabaseFactory.getInstance(app);
        // Nulls the static field named instance by reflection, so filter settings held by an
        // earlier test's manager are not reused.
        Field instance = FilterPreferenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets what the app started (screens' loaders, refreshes) finish before the next test. */
    @After
    public void tearDown() {
        // Without this, work a test started could still be running when the next test's setUp
        // wipes the database.
        Host.settle();
    }

    /** The device's position as the location service reports it; tracking starts at boot. */
    private void placeDevice(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time, so it reads as a recent position.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The boot broadcast is what starts tracking, and Host.settle then runs the services it
        // started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
    }

    /**
     * An event the organiser creates on the server for their contacts (so other tests' users do
     * not see it), starting in the given number of hours.
     */
    private static long createEvent(Backend.User organiser, long category, double latitude, double longitude, long inHours) {
        JsonObject body = new JsonObject();
        // Visible only to the organiser's contacts, so only a user made a contact through
        // makeContacts sees the event.
        body.addProperty("authorization_level", "contacts");
        body.addProperty("name", "Event " + category + " at " + latitude + "," + longitude);
        body.addProperty("category_id", category);
        // Instant.toString gives ISO-8601 in UTC; a negative inHours puts the event in the past,
        // so -5 begins five hours ago and ends four hours ago.
        body.addProperty("begin_time", Instant.now().plus(Duration.ofHours(inHours)).toString());
        body.addProperty("end_time", Instant.now().plus(Duration.ofHours(inHours + 1)).toString());
        body.addProperty("latitude", latitude);
        body.addProperty("longitude", longitude);
        // Returns the server's id for the event, the same id the tests expect to find as adapter
        // item ids.
        return organiser.call("POST", "/events", body.toString()).getAsJsonObject().get("id").getAsLong();
    }

    /**
     * A sends the request and B accepts it; the PATCH needs the request id from the POST, so the
     * two calls cannot be swapped.
     */
    private static void makeContacts(Backend.User a, Backend.User b) {
        long request = a.call("POST", "/waevers", "{\"receiver_id\":" + b.id + "}").getAsJsonObject().get("id").getAsLong();
        b.call("PATCH", "/waevers/" + request, "{\"accepted\":true}");
    }

    /**
     * Signs in and syncs before the activity is built, so the screen starts with server data;
     * setup runs create, start and resume.
     */
    private static ActivityController<MainActivity> openMain(Backend.User me) {
        Backend.signIn(me);
        Backend.sync();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        return main;
    }

    /** The activity the screen asked the system to start next, started as the system would. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the
        // following start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built with the very intent the screen sent, so its extras reach the new activity.
        ActivityController<T> started = Robolectric.buildActivity(type, next).setup();
        Host.settle();
        return started;
    }

    /** The rows of a list whose content is shown, by id. */
    private static Set<Long> shownRows(AdapterView<?> list) {
        Set<Long> ids = new HashSet<>();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // A list that is not visible, or has no adapter yet, yields an empty set instead of
        // failing.
        for (int i = 0; list.getVisibility() == View.VISIBLE && adapter != null && i < adapter.getCount(); i++) {
            // Each row is inflated fresh; a row with no content_panel view counts as shown, and
            // one whose panel is hidden or gone is left out.
            View content = adapter.getView(i, null, list).findViewById(R.id.content_panel);
            if (content == null || content.getVisibility() == View.VISIBLE) {
                ids.add(adapter.getItemId(i));
            }
        }
        return ids;
    }

    private static Set<Long> band(Activity main, int listId) {
        return shownRows(main.findViewById(listId));
    }

    private static Set<Long> ids(long... ids) {
        Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    private static void clickRow(AbsListView list, int position) {
        // The clicked view is newly built from the adapter, and the row's own item id is passed as
        // the listener's id argument.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static void clickDone(Activity screen) {
        // The done button sits in the action bar's custom view, not in the activity's layout.
        screen.getActionBar().getCustomView().findViewById(R.id.button_done).performClick();
        Host.settle();
    }

    /**
     * A pull on the stream: the widget hands a finished pull to the listener the app set on it
     * once its spinner has settled, an animation whose end Robolectric does not report.
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the private listener field and calls onRefresh directly, since the pull never
        // completes on its own here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    // ---------- job 8 ----------

    @Test
    public void streamShowsServerEventsInTheirDistanceBands() throws Exception {
        Backend.User me = Backend.register("Sue", "Stream");
        Backend.User bob = Backend.register("Bob", "Organiser");
        makeContacts(bob, me);
        // From the device at 48.137, 11.575, the first three events lie about 0.7 km, 7 km and 74
        // km east (one degree of longitude is about 74 km at this latitude); the fourth is over
        // 400 km away.
        long walking = createEvent(bob, 1, 48.137, 11.585, 2);
        long nearby = createEvent(bob, 2, 48.137, 11.675, 2);
        long farAway = createEvent(bob, 2, 48.137, 12.575, 2);
        long farFarAway = createEvent(bob, 2, 52.52, 13.40, 2);
        // The device is placed after the events exist but before the screen opens, so the first
        // load already knows the position.
        placeDevice(48.137, 11.575);

        MainActivity main = openMain(me).get();

        assertEquals(ids(walking), band(main, R.id.list_events_walking_distance));
        assertEquals(ids(nearby), band(main, R.id.list_events_nearby));
        assertEquals(ids(farAway), band(main, R.id.list_events_far_away));
        assertEquals(ids(farFarAway), band(main, R.id.list_events_far_far_away));
        // Opening the screen must not count as a sync request; only the pull below should.
        assertFalse(Backend.syncRequested());
        pullToRefresh(main.findViewById(R.id.swipe_container));
        assertTrue(Backend.syncRequested());
    }

    // ---------- job 9 ----------

    @Test
    public void mapShowsStreamEventsAndInfoWindowOpensTheEvent() {
        Backend.User me = Backend.register("Max", "Map");
        Backend.User bob = Backend.register("Bob", "Mapped");
        makeContacts(bob, me);
        long squash = createEvent(bob, 1, 48.137, 11.585, 2);
        long tennis = createEvent(bob, 2, 48.140, 11.600, 3);
        placeDevice(48.137, 11.575);
        MainActivity main = openMain(me).get();

        // The map opens from the menu, and its MapView is the first child of the map container.
        shadowOf(main).clickMenuItem(R.id.action_map);
        Host.settle();
        MapView mapView = (MapView) ((ViewGroup) main.findViewById(R.id.container_mapview)).getChildAt(0);
        Set<Long> opened = new HashSet<>();
        // getNextStartedActivity consumes each started intent, so each tap is checked on its own;
        // a missing extra gives -1, which matches neither event id.
        for (int marker = 0; marker < 2; marker++) {
            Host.tapInfoWindow(mapView.getMap(), Host.markers(mapView.getMap()).get(marker));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(AvailabilityDetailsActivity.class.getName(), next.getComponent().getClassName());
            opened.add(next.getLongExtra(AvailabilityDetailsActivity.EVENT_ID, -1));
        }
        // Compared as a set, so the markers may be added in either order.
        assertEquals(ids(squash, tennis), opened);
    }

    // ---------- job 10 ----------

    @Test
    public void whereFilterFromFilterBarKeepsEventsWithinTheRadius() {
        Backend.User me = Backend.register("Wanda", "Where");
        Backend.User bob = Backend.register("Bob", "Around");
        makeContacts(bob, me);
        long near = createEvent(bob, 1, 48.137, 11.585, 2);
        // The second event lies about 74 km away and is expected to drop out once the radius is
        // set.
        createEvent(bob, 1, 48.137, 12.575, 2);
        placeDevice(48.137, 11.575);
        ActivityController<MainActivity> main = openMain(me);

        main.get().findViewById(R.id.button_where).performClick();
        FilterWhereActivity where = follow(main.get(), FilterWhereActivity.class).get();
        ((Spinner) where.findViewById(R.id.spinner_radius)).setSelection(2);
        Host.settle();
        clickDone(where);
        assertTrue(where.isFinishing());
        // Pausing and resuming the main screen is what makes it load the stream again with the
        // saved filter.
        main.pause().resume();
        Host.settle();

        assertEquals(ids(near), band(main.get(), R.id.list_events_walking_distance));
        assertEquals(ids(), band(main.get(), R.id.list_events_far_away));
    }

    @Test
    public void whatFilterHidesTheOtherCategory() {
        Backend.User me = Backend.register("Walt", "What");
        Backend.User bob = Backend.register("Bob", "Sporty");
        makeContacts(bob, me);
        long squash = createEvent(bob, 1, 48.137, 11.585, 2);
        createEvent(bob, 2, 48.138, 11.586, 3);
        placeDevice(48.137, 11.575);
        ActivityController<MainActivity> main = openMain(me);

        main.get().findViewById(R.id.button_what).performClick();
        FilterWhatActivity what = follow(main.get(), FilterWhatActivity.class).get();
        // Everything is deselected first so that only category 1 stays chosen after the click
        // below.
        what.findViewById(R.id.button_deselect_all).performClick();
        StickyListHeadersListView categories = what.findViewById(R.id.list_categories);
        int squashRow = -1;
        // Finds the row whose item id is category 1; if none matches, squashRow stays -1 and the
        // click below fails.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (categories.getAdapter().getItemId(i) == 1) {
                squashRow = i;
            }
        }
        // The click goes to the ListView wrapped inside the sticky-header list, which is where
        // item clicks are delivered.
        clickRow(categories.getWrappedList(), squashRow);
        clickDone(what);
        main.pause().resume();
        Host.settle();

        assertEquals(ids(squash), band(main.get(), R.id.list_events_walking_distance));
    }

    @Test
    public void savedFavouritePlaceIsListedAgain() {
        Backend.User me = Backend.register("Fiona", "Favourite");
        ActivityController<MainActivity> main = openMain(me);
        main.get().findViewById(R.id.button_where).performClick();
        // Peeks instead of taking, so follow can still consume the intent and it can be used again
        // below to reopen the screen.
        Intent whereScreen = shadowOf(main.get()).peekNextStartedActivity();
        FilterWhereActivity where = follow(main.get(), FilterWhereActivity.class).get();

        // a long press on the map, delivered to the listener the screen set on the map
        where.onMapLongClick(new LatLng(48.15, 11.58));
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Gym");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        where.finish();

        // A new instance of the screen must read the saved place back; setUp emptied the database,
        // so exactly one entry is expected.
        FilterWhereActivity again = Robolectric.buildActivity(FilterWhereActivity.class, whereScreen).setup().get();
        Host.settle();
        ListView favourites = again.findViewById(R.id.list_favorite_locations);
        assertEquals(1, favourites.getAdapter().getCount());
        TextView label = favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.text_label);
        assertEquals("Gym", label.getText().toString());
    }

    // ---------- job 11 ----------

    @Test
    public void shakeIconSendsZenroviaToContactsNearby() {
        Backend.User me = Backend.register("Sam", "Shaker");
        Backend.User fay = Backend.register("Fay", "Near");
        Backend.User nora = Backend.register("Nora", "Far");
        makeContacts(fay, me);
        makeContacts(nora, me);
        // Fay is about 0.5 km from the device and Nora about 74 km away, so only Fay should be
        // listed as nearby.
        fay.call("PATCH", "/location", "{\"latitude\":48.140,\"longitude\":11.580}");
        nora.call("PATCH", "/location", "{\"latitude\":48.137,\"longitude\":12.575}");
        placeDevice(48.137, 11.575);
        MainActivity main = openMain(me).get();

        main.findViewById(R.id.shake_icon).performClick();
        ShockwaeveActivity shake = follow(main, ShockwaeveActivity.class).get();
        ListView nearby = shake.findViewById(R.id.list_shockwaeve_waevers);
        assertEquals(1, nearby.getAdapter().getCount());
        clickRow(nearby, 0);
        shake.findViewById(R.id.button_send_shockwaeve).performClick();
        // Sending runs in the background, so the test polls the server for up to ten seconds until
        // Fay's notification arrives.
        Host.await(() -> waeves(fay).size() > 0);

        assertEquals(me.id, waeves(fay).get(0).getAsJsonObject().get("sender_id").getAsLong());
        // Nora was never selected and lies outside the list, so she must receive nothing.
        assertEquals(0, waeves(nora).size());
    }

    private static JsonArray waeves(Backend.User receiver) {
        // Reads the receiver's pending notifications from the server and returns the waeves array
        // in them.
        return receiver.call("GET", "/request_notifications", null).getAsJsonObject().getAsJsonArray("waeves");
    }

    // ---------- job 12 ----------

    @Test
    public void myActivitiesListsUpcomingAndPastEvents() {
        Backend.User me = Backend.register("Una", "Upcoming");
        long upcoming = createEvent(me, 1, 48.137, 11.585, 5);
        // Begins five hours ago, so it belongs on the past page and the one five hours ahead on
        // the upcoming page.
        long past = createEvent(me, 2, 48.137, 11.585, -5);
        MainActivity main = openMain(me).get();

        // The drawer section swaps in the pager whose first page lists upcoming events and whose
        // second lists past ones.
        main.findViewById(R.id.drawer_section_my_activities).performClick();
        Host.settle();

        assertEquals(ids(upcoming), shownRows(myEventsList(main, 0)));
        assertEquals(ids(past), shownRows(myEventsList(main, 1)));
    }

    private static AdapterView<?> myEventsList(MainActivity main, int page) {
        // Works on the fragment's view, so the page must already be created, as it is after
        // Host.settle.
        View list = main.pagerAdapter.getItem(page).getView().findViewById(R.id.list_my_events);
        return ((StickyListHeadersListView) list).getWrappedList();
    }

    // ---------- job 13 ----------

    @Test
    public void contactsSectionListsMyGroupsAndContacts() {
        Backend.User me = Backend.register("Gil", "Grouped");
        Backend.User fay = Backend.register("Fay", "Friend");
        makeContacts(fay, me);
        // Both groups are created on the server before the screen opens, so the first sync brings
        // them in.
        long climbers = me.call("POST", "/groups", "{\"name\":\"Climbers\"}").getAsJsonObject().get("id").getAsLong();
        long runners = me.call("POST", "/groups", "{\"name\":\"Runners\"}").getAsJsonObject().get("id").getAsLong();
        MainActivity main = openMain(me).get();

        main.findViewById(R.id.drawer_section_contacts).performClick();
        Host.settle();

        View groupsTab = main.pagerAdapter.getItem(0).getView();
        ListView groups = groupsTab.findViewById(R.id.list_phonebook_contacts);
        assertEquals(ids(climbers, runners), shownRows(groups));
        ((EditText) groupsTab.findViewById(R.id.text_search)).setText("Clim");
        Host.settle();
        assertEquals(ids(climbers), shownRows(groups));
        clickRow(groups, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The group id travels under the key GROUP_ID; -1 is returned if it is missing, which
        // fails the check.
        assertEquals(climbers, opened.getLongExtra("GROUP_ID", -1));
        // The contacts page is the pager's second item, and Fay is there because of makeContacts.
        AdapterView<?> contacts = ((StickyListHeadersListView) main.pagerAdapter.getItem(1).getView()
                .findViewById(R.id.list_my_contacts)).getWrappedList();
        assertEquals(ids(fay.id), shownRows(contacts));
    }
}
