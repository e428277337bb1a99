/*
 * Queues user-related actions as Intents and runs them one at a time on an IntentService worker
 * thread: accepting or rejecting activity applications, accepting or declining contact requests,
 * reporting a user and fetching a user. Static helpers pack an action string and long id extras
 * into an Intent and start the service, and onHandleIntent matches the action and passes the ids
 * to a private handler. Each handler calls the server through ZenroviaConnection first. Only if
 * that call succeeds does it write local tables through DatabaseFactory.retryOnLocked and then
 * call notifyChange on the affected databases. A RetrofitError skips every local write.
 */
package app.zenrovia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.zenrovia.R;
import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.ActivityApplicationDatabase;
import app.zenrovia.database.ContactInvitationDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.ReliabilityReportDTO;
import app.zenrovia.network.dto.UpdateAcceptanceDTO;
import app.zenrovia.network.dto.UpdateStateDTO;
import app.zenrovia.network.dto.UserDTO;

import com.flurry.android.FlurryAgent;

import retrofit.RetrofitError;

/**
 * IntentService hands each queued Intent to onHandleIntent on one background thread in order, so
 * handlers may block on network calls without stalling the UI.
 */
public class UserService extends IntentService {
    private static final String TAG = UserService.class.getSimpleName();

    /**
     * These strings are matched with equals in onHandleIntent, so each must be distinct and an
     * action with no branch there is silently dropped.
     */
    private static final String ACTION_ACCEPT_ACTIVITY_APPLICATION = "app.zenrovia.user.action.ACCEPT_ACTIVITY_APPLICATION";
    private static final String ACTION_REJECT_ACTIVITY_APPLICATION = "app.zenrovia.user.action.REJECT_ACTIVITY_APPLICATION";
    private static final String ACTION_ACCEPT_CONTACT_REQUEST = "app.zenrovia.user.action.ACCEPT_CONTACT_REQUEST";
    private static final String ACTION_DECLINE_CONTACT_REQUEST = "app.zenrovia.user.action.DECLINE_CONTACT_REQUEST";
    private static final String ACTION_REPORT_USER = "app.zenrovia.user.action.REPORT_USER";
    private static final String ACTION_FETCH_USER = "app.zenrovia.user.action.FETCH_USER";

    /**
     * Keys for the long extras; a key missing from an Intent reads back as the -1 default in
     * onHandleIntent.
     */
    private static final String EXTRA_ACTIVITY_APPLICATION_ID = "app.zenrovia.user.extra.activity_application_id";
    private static final String EXTRA_CONTACT_REQUEST_ID = "app.zenrovia.user.extra.contact_request_id";
    private static final String EXTRA_USER_ID = "app.zenrovia.user.extra.user_id";
    private static final String EXTRA_EVENT_ID = "app.zenrovia.user.extra.event_id";

    public static final String ACTION_AVATAR_CHANGED = "app.zenrovia.user.action.AVATAR_CHANGED";

    /**
     * Returns at once; the server call and local update happen later on the service thread, and
     * the caller gets no result or failure back.
     */
    public static void acceptUserActivityApplication(Context context, long activityApplicationId) {
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_ACCEPT_ACTIVITY_APPLICATION);
        intent.putExtra(EXTRA_ACTIVITY_APPLICATION_ID, activityApplicationId);
        context.startService(intent);
    }

    public static void acceptUserContactRequest(Context context, long contactRequestId) {
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_ACCEPT_CONTACT_REQUEST);
        intent.putExtra(EXTRA_CONTACT_REQUEST_ID, contactRequestId);
        context.startService(intent);
    }

    public static void rejectUserActivityApplication(Context context, long activityApplicationId) {
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_REJECT_ACTIVITY_APPLICATION);
        intent.putExtra(EXTRA_ACTIVITY_APPLICATION_ID, activityApplicationId);
        context.startService(intent);
    }

    public static void declineContactRequest(Context context, long contactRequestId) {
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_DECLINE_CONTACT_REQUEST);
        intent.putExtra(EXTRA_CONTACT_REQUEST_ID, contactRequestId);
        context.startService(intent);
    }

    public static void fetchUser(Context context, long userId) {
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_FETCH_USER);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * The analytics event is logged when the report is queued, before the server call runs, so it
     * also counts reports that later fail.
     */
    public static void reportUser(Context context, long userId, long eventId) {
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_REPORT_USER);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        context.startService(intent);

        // Flurry event logging
        FlurryAgent.logEvent("User Reported");
    }

    /**
     * The framework instantiates the service through this no-argument constructor; the string
     * names the worker thread.
     */
    public UserService() {
        super("UserService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents whose action matches none of the branches do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REJECT_ACTIVITY_APPLICATION.equals(action)) {
                // An absent extra yields -1, which is passed on to the handler without a check.
                final long activityApplicationId = intent.getLongExtra(EXTRA_ACTIVITY_APPLICATION_ID, -1);
                handleRejectActivityApplicationRequest(activityApplicationId);

            } else if (ACTION_ACCEPT_ACTIVITY_APPLICATION.equals(action)) {
                final long activityApplicationId = intent.getLongExtra(EXTRA_ACTIVITY_APPLICATION_ID, -1);
                handleAcceptActivityApplicationRequest(activityApplicationId);

            } else if (ACTION_ACCEPT_CONTACT_REQUEST.equals(action)) {
                final long contactRequestId = intent.getLongExtra(EXTRA_CONTACT_REQUEST_ID, -1);
                handleAcceptContactRequest(contactRequestId);

            } else if (ACTION_DECLINE_CONTACT_REQUEST.equals(action)) {
                final long contactRequestId = intent.getLongExtra(EXTRA_CONTACT_REQUEST_ID, -1);
                handleDeclineContactRequest(contactRequestId);

            } else if (ACTION_REPORT_USER.equals(action)) {
                final long userId = intent.getLongExtra(EXTRA_USER_ID, -1);
                // Both ids are read independently, so either may be -1 while the other is present.
                final long eventId = intent.getLongExtra(EXTRA_EVENT_ID, -1);
                handleReportUser(userId, eventId);

            } else if (ACTION_FETCH_USER.equals(action)) {
                final long userId = intent.getLongExtra(EXTRA_USER_ID, -1);
                handleFetchUser(userId);
            }
        }
    }

    /**
     * Fetches the user from the server, converts the DTO to a UserRecord with DTOAdapter, stores
     * it and then notifies observers. Only RetrofitError is caught, and it is logged with its
     * stack trace.
     */
    private void handleFetchUser(long userId) {
        try {
            UserDatabase database = DatabaseFactory.getUserDatabase(getApplicationContext());
            UserDTO userDTO = ZenroviaConnection.get(getApplicationContext()).getUser(userId);
            final UserDatabase.UserRecord user = DTOAdapter.getUserAdapter().convert(userDTO);

            // The record is a final local so the lambda can capture it. notifyChange comes after
            // the write so observers reading on notification see the new row.
            DatabaseFactory.retryOnLocked(() -> database.insertOrUpdate(user));
            database.notifyChange();
        } catch (RetrofitError e) {
            Log.e(TAG, "Unable to fetch user", e);
        }
    }

    /**
     * Sends a reliability report for the user and event and tells the user the outcome with a long
     * toast in both the success and the failure case.
     */
    private void handleReportUser(long userId, long eventId) {
        try {
            ZenroviaConnection.get(getApplicationContext()).reportUser(new ReliabilityReportDTO(userId, eventId));
            // The toast is posted to the main looper so it is shown from the UI thread rather than
            // from the service's worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.user_service_reported_user),
                    Toast.LENGTH_LONG).show());
        } catch (RetrofitError e) {
            // TODO: Improve feedback
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.user_service_reporting_user_failed),
                    Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Accepts an application by looking up its event, telling the server, marking the request
     * accepted locally, setting the event to PARTICIPATING and then notifying four databases. Any
     * server failure leaves all local tables unchanged and shows no feedback.
     */
    private void handleAcceptActivityApplicationRequest(long activityApplicationId) {
        ActivityApplicationDatabase activityApplicationDatabase = DatabaseFactory.getActivityApplicationDatabase(getApplicationContext());
        UserDatabase userDatabase = DatabaseFactory.getUserDatabase(getApplicationContext());
        NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(getApplicationContext());

        // The event lookups run before the network call and outside the try block, so only network
        // errors are swallowed here.
        long eventId = activityApplicationDatabase.getEventId(activityApplicationId);
        EventDatabase.EventRecord event = EventDatabase.getEvent(getApplicationContext(), eventId);

        try {
            // The event decides the endpoint: for a public event the id goes to updateApplication
            // with acceptance true, and for a private event it goes to updateEventInvitation with
            // state "accepted".
            if (event.getIsPublic()){
                ZenroviaConnection.get(getApplicationContext()).updateApplication(activityApplicationId, new UpdateAcceptanceDTO(true));
            } else {
                ZenroviaConnection.get(getApplicationContext()).updateEventInvitation(activityApplicationId, new UpdateStateDTO("accepted"));
            }
            // The local accept runs only after the server call returned without throwing.
            DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.acceptParticipationRequest(activityApplicationId));

            // The loaded record is changed in memory and then saved with insertOrUpdate, so the
            // new state reaches the table only through the next line.
            event.setState(EventStateDatabase.EventState.PARTICIPATING);
            DatabaseFactory.retryOnLocked(() -> eventDatabase.insertOrUpdate(event));

            // Notifications are sent after every write so that observers never see a half-applied
            // accept.
            userDatabase.notifyChange();
            notificationDatabase.notifyChange();
            activityApplicationDatabase.notifyChange();
            eventDatabase.notifyChange();
        } catch (RetrofitError e) {
            //TODO: Improve feedback
        }
    }

    /**
     * Sends acceptance true for the contact request, then marks it accepted locally. Only the
     * notification database is notified afterwards.
     */
    private void handleAcceptContactRequest(long contactRequestId) {
        ContactInvitationDatabase contactInvitationDatabase = DatabaseFactory.getContactInvitationDatabase(getApplicationContext());
        NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());

        try {
            ZenroviaConnection.get(getApplicationContext()).updateContactRequest(contactRequestId, new UpdateAcceptanceDTO(true));
            DatabaseFactory.retryOnLocked(() -> contactInvitationDatabase.acceptContactRequest(contactRequestId));
            notificationDatabase.notifyChange();
        } catch (RetrofitError e) {
            //TODO: Improve feedback
        }
    }

    /**
     * Mirrors the accept path with acceptance false and a local decline, and notifies the same
     * database.
     */
    private void handleDeclineContactRequest(long contactRequestId) {
        ContactInvitationDatabase contactInvitationDatabase = DatabaseFactory.getContactInvitationDatabase(getApplicationContext());
        NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());

        try {
            ZenroviaConnection.get(getApplicationContext()).updateContactRequest(contactRequestId, new UpdateAcceptanceDTO(false));
            DatabaseFactory.retryOnLocked(() -> contactInvitationDatabase.declineContactRequest(contactRequestId));
            notificationDatabase.notifyChange();
        } catch (RetrofitError e) {
            //TODO: Improve feedback
        }
    }

    /**
     * Mirrors the accept path: public events send acceptance false and private ones send state
     * "declined". It leaves the event's state alone and notifies only the user and activity
     * application databases.
     */
    private void handleRejectActivityApplicationRequest(long activityApplicationId) {
        ActivityApplicationDatabase activityApplicationDatabase = DatabaseFactory.getActivityApplicationDatabase(getApplicationContext());
        UserDatabase userDatabase = DatabaseFactory.getUserDatabase(getApplicationContext());

        long eventId = activityApplicationDatabase.getEventId(activityApplicationId);
        EventDatabase.EventRecord event = EventDatabase.getEvent(getApplicationContext(), eventId);

        try {
            if (event.getIsPublic()) ZenroviaConnection.get(getApplicationContext()).updateApplication(activityApplicationId, new UpdateAcceptanceDTO(false));
            else ZenroviaConnection.get(getApplicationContext()).updateEventInvitation(activityApplicationId, new UpdateStateDTO("declined"));
            // As in the accept path, the local decline runs only after the server call succeeds.
            DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.declineParticipationRequest(activityApplicationId));
            userDatabase.notifyChange();
            activityApplicationDatabase.notifyChange();
        } catch (RetrofitError e) {
            // Only a debug message is logged here, without the exception, so the cause is not
            // recorded.
            Log.d(TAG, "Retrofit error when rejecting activity application");
            //TODO: Improve feedback
        }
    }
}
