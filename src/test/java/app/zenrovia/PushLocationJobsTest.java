/*
 * Drives the app end to end under Robolectric against Backend: users are registered and signed in
 * there, the app is started or sent broadcasts, and Host.settle or Host.await lets the resulting
 * work run before anything is asserted. Pushes arrive as RECEIVE broadcasts addressed to the app's
 * package. Their effects are read back from the shadow NotificationManager, from the notification
 * and application databases, and from Backend. Location tests feed fixes through the shadow
 * LocationManager, fire the alarm receiver, then read the user's last_known_location back from the
 * backend.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import app.zenrovia.controller.Session;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.gcm.GcmHelper;
import app.zenrovia.gcm.GcmIntentService;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 39-41: register for push, receive pushes, track and publish the location. */
@RunWith(RobolectricTestRunner.class)
public class PushLocationJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both calls run before every test, so each test starts from whatever state they set up.
        Backend.url();
        Host.phoneBook();
    }

    /** Lets what the app started (screens' loaders) finish before the next test. */
    @After
    public void tearDown() {
        Host.settle();
    }

    /**
     * Only users made through this helper are signed in; the other party in each test is just
     * registered and acts through its own calls.
     */
    private static Backend.User signedIn(String first, String last) {
        Backend.User user = Backend.register(first, last);
        Backend.signIn(user);
        return user;
    }

    /** A push as the GCM service delivers it: the RECEIVE broadcast with the message's extras. */
    private void push(String... extras) {
        // The category is the app's package name, so the broadcast is addressed to this app.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as alternating key and value arguments: push("type", "x", "message", "m")
        // puts type=x and message=m. An odd count reaches extras[i + 1] past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Settling here means the callers' assertions see what the app did with the push, not a
        // state from before it was handled.
        Host.settle();
    }

    private Notification shownNotification(int id) {
        // Reads the notification posted under this id from the shadow NotificationManager, so
        // tests can inspect its text and content intent.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String opens(Notification notification) {
        // Resolves the activity the notification would open by reading the explicit component of
        // the intent saved in its content PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** Type and response of the notification row stored for an application, or null when none is. */
    private String applicationRow(long applicationId) {
        // Try-with-resources closes the cursor on both the early return and the fall-through
        // return. The rows are scanned in order and the first one with a matching application id
        // wins. Its two columns are joined with a space, so TYPE "application" and RESPONSE
        // "PENDING" give "application PENDING".
        try (Cursor rows = DatabaseFactory.getNotificationDatabase(app).getNotifications()) {
            while (rows.moveToNext()) {
                if (rows.getLong(rows.getColumnIndexOrThrow(NotificationDatabase.APPLICATION_ID)) == applicationId) {
                    return rows.getString(rows.getColumnIndexOrThrow(NotificationDatabase.TYPE)) + " "
                            + rows.getString(rows.getColumnIndexOrThrow(NotificationDatabase.RESPONSE));
                }
            }
            // Returning null lets callers assert that a row was removed.
            return null;
        }
    }

    private static long apply(Backend.User applicant, long eventId) {
        // Posts as the applicant and keeps only the new application's id from the JSON reply.
        return applicant.call("POST", "/applications", "{\"event_id\":" + eventId + "}").getAsJsonObject().get("id").getAsLong();
    }

    private static long createEvent(Backend.User organiser) {
        JsonObject event = new JsonObject();
        event.addProperty("category_id", 27);
        event.addProperty("name", "Climbing");
        event.addProperty("begin_time", "2030-06-01T18:00:00Z");
        event.addProperty("end_time", "2030-06-01T20:00:00Z");
        // Gson builds the body so the JSON is well formed; the tests use only the returned event
        // id.
        return organiser.call("POST", "/events", event.toString()).getAsJsonObject().get("id").getAsLong();
    }

    @Test
    public void startWithAccountRegistersDeviceForPush() {
        Backend.User me = signedIn("Pia", "Push");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Registration finishes in the background, so the test polls until the backend lists a
        // device before comparing.
        Host.await(() -> !me.devices().isEmpty());

        // singletonList requires exactly one device on the account, equal to the id GcmHelper has
        // stored locally.
        assertEquals(Collections.singletonList(GcmHelper.getRegistrationId(app)), me.devices());
    }

    @Test
    public void eventInvitationPushShowsNotificationAndStoresInvitation() {
        Backend.User me = signedIn("Ivy", "Invited");
        Backend.User bob = Backend.register("Bob", "Host");
        long eventId = createEvent(bob);
        // The invitation exists on the backend before the push arrives, because the push carries
        // only a type and a message text.
        bob.call("POST", "/event_invitations", "{\"event_id\":" + eventId + ",\"user_ids\":[" + me.id + "]}");

        push("type", "event_invitation", "message", "Bob invites you to Climbing");

        Notification notification = shownNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Bob invites you to Climbing", shadowOf(notification).getContentText().toString());
        assertEquals(NotificationActivity.class.getName(), opens(notification));
        // The push only asks for a sync. Backend.sync then performs it, and only after that is the
        // stored row checked for event and sender.
        assertTrue(Backend.syncRequested());
        Backend.sync();
        try (Cursor rows = DatabaseFactory.getNotificationDatabase(app).getNotifications()) {
            assertTrue(rows.moveToFirst());
            assertEquals("event_invitation", rows.getString(rows.getColumnIndexOrThrow(NotificationDatabase.TYPE)));
            assertEquals(eventId, rows.getLong(rows.getColumnIndexOrThrow(NotificationDatabase.EVENT_ID)));
            assertEquals(bob.id, rows.getLong(rows.getColumnIndexOrThrow(NotificationDatabase.SENDER_ID)));
        }
    }

    @Test
    public void deviceRegisteredByOneAccountPushesToTheNextAccountSignedIn() {
        Backend.User first = signedIn("Ada", "First");
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> !first.devices().isEmpty());
        // Settling after logout lets the first session's work finish before the next account signs
        // in on the same device.
        Session.logout(app);
        Host.settle();

        Backend.User next = signedIn("Ned", "Next");
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> !next.devices().isEmpty());

        // The next account must end up with the same local registration id as its only device.
        assertEquals(Collections.singletonList(GcmHelper.getRegistrationId(app)), next.devices());
    }

    @Test
    public void declinedApplicationPushStoresTheDeclineForTheApplicant() {
        Backend.User me = signedIn("Dan", "Declined");
        Backend.User bob = Backend.register("Bob", "Host");
        long eventId = createEvent(bob);
        long applicationId = apply(me, eventId);
        // Syncing before the decline puts the application into the local databases, so the push
        // has a row to update.
        Backend.sync();
        bob.call("PATCH", "/applications/" + applicationId, "{\"accepted\":false}");

        push("type", "event_application.declined", "sender", String.valueOf(bob.id), "event", String.valueOf(eventId),
                "application", String.valueOf(applicationId), "message", "Bob declined your request");

        assertEquals(NotificationActivity.class.getName(), opens(shownNotification(GcmIntentService.NOTIFICATION_ID)));
        // The row's type comes from the push and its response is NO.
        assertEquals("event_application.declined NO", applicationRow(applicationId));
        assertEquals("rejected", DatabaseFactory.getActivityApplicationDatabase(app).getActivityApplicationStatus(applicationId));
    }

    @Test
    public void cancelledApplicationPushRemovesThePendingRequest() {
        Backend.User me = signedIn("Ora", "Organiser");
        Backend.User bob = Backend.register("Bob", "Applicant");
        long eventId = createEvent(me);
        long applicationId = apply(bob, eventId);
        Backend.sync();
        // After the sync the organiser holds the request as a pending application row, which the
        // cancellation must then remove.
        assertEquals("application PENDING", applicationRow(applicationId));
        bob.call("PATCH", "/applications/" + applicationId, "{\"accepted\":false}");

        push("type", "application.cancelled", "sender", String.valueOf(bob.id), "event", String.valueOf(eventId),
                "message", "Bob cancelled his request");

        assertEquals(NotificationActivity.class.getName(), opens(shownNotification(GcmIntentService.NOTIFICATION_ID)));
        // Both the notification row and the application status must be gone, so each lookup
        // returns null.
        assertNull(applicationRow(applicationId));
        assertNull(DatabaseFactory.getActivityApplicationDatabase(app).getActivityApplicationStatus(applicationId));
    }

    @Test
    public void bootTracksLocationAndAlarmPublishesIt() {
        Backend.User me = signedIn("Lou", "Located");
        Backend.User friend = Backend.register("Fay", "Friend");
        long request = friend.call("POST", "/waevers", "{\"receiver_id\":" + me.id + "}").getAsJsonObject().get("id").getAsLong();
        // The request id from the friend's POST reply identifies the request that me then accepts.
        me.call("PATCH", "/waevers/" + request, "{\"accepted\":true}");

        // Boot comes first so location tracking is running when the fix is simulated;
        // simulateLocation only reaches listeners that are already registered.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.37);
        fix.setLongitude(8.54);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.settle();
        // An explicit intent fires the alarm receiver directly rather than waiting for
        // AlarmManager, and publishing happens then.
        app.sendBroadcast(new Intent(app, AlarmBroadcastReceiver.class));
        Host.settle();

        JsonObject seen = friend.call("GET", "/users/" + me.id, null).getAsJsonObject().getAsJsonObject("last_known_location");
        // A 0.001-degree tolerance absorbs rounding on the way through the backend. The radius
        // must equal the fix's accuracy of 20.
        assertEquals(47.37, seen.get("latitude").getAsDouble(), 0.001);
        assertEquals(8.54, seen.get("longitude").getAsDouble(), 0.001);
        assertEquals(20, seen.get("radius").getAsInt());
    }

    @Test
    public void positionKnownBeforeBootIsPublished() {
        Backend.User me = signedIn("Bea", "Booted");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        fix.setTime(System.currentTimeMillis());
        // The fix is only set as last known, never simulated, so it can reach the backend only by
        // being read back as the last known location. No accuracy is set, so only latitude and
        // longitude are checked.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        app.sendBroadcast(new Intent(app, AlarmBroadcastReceiver.class));
        Host.settle();

        JsonObject seen = me.call("GET", "/users/" + me.id, null).getAsJsonObject().getAsJsonObject("last_known_location");
        assertEquals(-33.87, seen.get("latitude").getAsDouble(), 0.001);
        assertEquals(151.21, seen.get("longitude").getAsDouble(), 0.001);
    }
}
