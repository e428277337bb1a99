/*
 * Runs event actions (create, join, cancel, and join or cancel an activity invitation) on a
 * background worker, started through static methods that pack their arguments into an Intent for
 * this IntentService. onHandleIntent reads the action string and hands off to one handler per
 * action. Each handler loads the event row from EventDatabase, calls the server through
 * ZenroviaConnector, then updates the local databases and notifies their observers. Results go out
 * as broadcasts using the public ACTION_* result strings, with a failure broadcast when the server
 * call throws RetrofitError, or any exception for creation. Local rows change only after the
 * server call has returned without throwing.
 */
package app.zenrovia.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.ActivityInvitationDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.database.InvitationDatabase;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.ApplicationRequestDTO;
import app.zenrovia.network.dto.CreateEventInvitationsDTO;
import app.zenrovia.network.dto.EventCreationDTO;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.UpdateAcceptanceDTO;
import app.zenrovia.network.dto.UpdateStateDTO;
import app.zenrovia.sync.ZenroviaSyncAdapter;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.BitmapUtils;
import app.zenrovia.util.NamedTypedByteArray;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedString;

public class EventService extends IntentService {

    /**
     * Log tag, resolved from the class so it follows a rename.
     */
    private static final String TAG = EventService.class.getSimpleName();

    // IntentService can perform e.g. ACTION_CREATE_EVENT
    private static final String ACTION_CREATE_EVENT = "app.zenrovia.events.action.CREATE_EVENT";
    /**
     * The private ACTION_* strings are requests this service accepts; only the static starters
     * below build intents with them.
     */
    private static final String ACTION_JOIN_EVENT = "app.zenrovia.events.action.JOIN_EVENT";
    private static final String ACTION_JOIN_ACTIVITY = "app.zenrovia.events.action.JOIN_ACTIVITY";
    private static final String ACTION_CANCEL_EVENT = "app.zenrovia.events.action.CANCEL_EVENT";
    private static final String ACTION_CANCEL_ACTIVITY = "app.zenrovia.events.action.CANCEL_ACTIVITY";

    /**
     * The public ACTION_* strings are the outcomes broadcast back to the app, so receivers
     * register for these rather than the request actions.
     */
    public static final String ACTION_CREATE_EVENT_SUCCESSFUL = "app.zenrovia.events.action.CREATE_EVENT_SUCCESSFUL";
    public static final String ACTION_CREATE_EVENT_FAILED = "app.zenrovia.events.action.CREATE_EVENT_FAILED";
    public static final String ACTION_JOINED_EVENT = "app.zenrovia.events.action.JOINED_EVENT";
    public static final String ACTION_JOIN_FAILED = "app.zenrovia.events.action.JOIN_FAILED";
    public static final String ACTION_CANCELED_EVENT = "app.zenrovia.events.action.CANCELED_EVENT";
    public static final String ACTION_CANCEL_FAILED = "app.zenrovia.events.action.CANCEL_FAILED";

    // Send an EventCreation object with the intent
    private static final String EXTRA_EVENT_ID = "app.zenrovia.extra.EVENT_ID";
    /**
     * Public because callers may read the same key; onHandleIntent reads it with
     * getSerializableExtra, so the DTO travels serialized, not by reference.
     */
    public static final String EXTRA_EVENT = "app.zenrovia.extra.EVENT";
    /**
     * Sender id used by the activity actions to find the activity invitation row for an event.
     */
    private static final String EXTRA_SENDER_ID = "app.zenrovia.extra.SENDER_ID";

    /**
     * Holds a primitive long array, because Intent extras accept long[] but not List<Long>.
     */
    private static final String EXTRA_INVITEES = "app.zenrovia.extra.INVITEES";
    /**
     * Unlike the other extra keys this one has no package prefix; reader and writer must keep
     * using the same literal.
     */
    private static final String EXTRA_IMAGE_URI = "image_uri";

    /**
     * Starts this service to create an event with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void createEvent(Context context, EventCreationDTO eventDTO, List<Long> invitees, Uri eventImageUri) {
        // The explicit component targets this service; startService queues the intent behind any
        // that are still being handled.
        Intent intent = new Intent(context, EventService.class);
        intent.setAction(ACTION_CREATE_EVENT);
        intent.putExtra(EXTRA_EVENT, eventDTO);
        intent.putExtra(EXTRA_IMAGE_URI, eventImageUri);
        // Converts List<Long> to long[] in two steps, e.g. [3, 5] becomes Long[]{3, 5} then
        // long[]{3, 5}; invitees must be non-null, and ArrayUtils.toPrimitive throws
        // NullPointerException on a null element.
        intent.putExtra(EXTRA_INVITEES, ArrayUtils.toPrimitive(invitees.toArray(new Long[invitees.size()])));
        context.startService(intent);
    }

    /**
     * Queues a join for the signed-in user; the handler decides at run time whether this accepts
     * an invitation or asks to take part.
     */
    public static void joinEvent(Context context, long eventId) {
        Intent intent = new Intent(context, EventService.class);
        intent.setAction(ACTION_JOIN_EVENT);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        context.startService(intent);
    }

    /**
     * Like joinEvent but looks up the invitation by the sender's id in the activity invitation
     * table.
     */
    public static void joinActivity(Context context, long eventId, long senderId) {
        Intent intent = new Intent(context, EventService.class);
        intent.setAction(ACTION_JOIN_ACTIVITY);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_SENDER_ID, senderId);
        context.startService(intent);
    }

    /**
     * Queues a cancel whose effect depends on whether the user organises the event and whether it
     * is public.
     */
    public static void cancelEvent(Context context, long eventId) {
        Intent intent = new Intent(context, EventService.class);
        intent.setAction(ACTION_CANCEL_EVENT);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        context.startService(intent);
    }

    /**
     * Queues a cancel keyed by event and sender, handled against activity invitations.
     */
    public static void cancelActivity(Context context, long eventId, long senderId) {
        Intent intent = new Intent(context, EventService.class);
        intent.setAction(ACTION_CANCEL_ACTIVITY);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_SENDER_ID, senderId);
        context.startService(intent);
    }

    /**
     * The name passed to the superclass labels the worker thread IntentService creates.
     */
    public EventService() {
        super("EventService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on that worker thread one intent at a time, so handlers may block on
        // network calls; an intent with an unknown action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CREATE_EVENT.equals(action)) {
                EventCreationDTO eventDTO = (EventCreationDTO) intent
                        .getSerializableExtra(EXTRA_EVENT);
                handleCreateEvent(eventDTO,
                        intent.getLongArrayExtra(EXTRA_INVITEES),
                        intent.getParcelableExtra(EXTRA_IMAGE_URI));
            } else if (ACTION_JOIN_EVENT.equals(action)) {
                // A missing id arrives as -1, which the handler then passes to the database lookup
                // unchanged.
                handleJoinEvent(intent.getLongExtra(EXTRA_EVENT_ID, -1));
            } else if (ACTION_JOIN_ACTIVITY.equals(action)) {
                handleJoinActivity(intent.getLongExtra(EXTRA_EVENT_ID, -1), intent.getLongExtra(EXTRA_SENDER_ID, -1));
            } else if (ACTION_CANCEL_EVENT.equals(action)) {
                handleCancelEvent(intent.getLongExtra(EXTRA_EVENT_ID, -1));
            } else if (ACTION_CANCEL_ACTIVITY.equals(action)) {
                handleCancelActivity(intent.getLongExtra(EXTRA_EVENT_ID, -1), intent.getLongExtra(EXTRA_SENDER_ID, -1));
            }

        }
    }

    /**
     * Handle action CancelEvent in the provided background thread with
     * the provided parameters.
     */
    private void handleCancelEvent(long eventId) {
        // The connector, both databases and the account id are fetched per call from the
        // application context, so no state is kept between intents.
        ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(getApplicationContext());
        InvitationDatabase invitationDatabase = DatabaseFactory.getInvitationDatabase(getApplicationContext());

        Cursor c = eventDatabase.getEvent(eventId);
        // The cursor is read at its first row and closed straight after, since
        // EventRecord.fromCursor copies the values the rest of the method needs.
        c.moveToFirst();
        EventDatabase.EventRecord event = EventDatabase.EventRecord.fromCursor(c);

        c.close();

        long userId = AccountUtils.getZenroviaAccountId(getApplicationContext());

        try {
            // An organiser cancels the whole event on the server and lets the sync adapter rewrite
            // local rows; everyone else only withdraws their own participation.
            if (userId == event.getOrganiserId()) {
                // we are going to cancel the event from the server
                zenroviaConnector.cancelEvent(eventId);

                // request a sync so the local database follows the server
                ZenroviaSyncAdapter.requestSync();
            } else {
                // Private events go through the application endpoint, public ones through the
                // invitation endpoint; both take the stored invitation id halved by integer
                // division, e.g. a stored 14 gives 7.
                if (!event.getIsPublic()) {
                    // cancel an active request for participation
                    long applicationId = invitationDatabase.getInvitationId(userId, eventId) / 2;

                    // cancel request at the server
                    zenroviaConnector.updateApplication(applicationId, new UpdateAcceptanceDTO(false));

                    // cancel request at local storage
                    invitationDatabase.insertOrReplace(applicationId * 2, userId, eventId, null, EventStateDatabase.EventState.NONE);
                    // set the new event state locally so EventFragment will be updated accordingly
                    event.setState(EventStateDatabase.EventState.NONE);
                    // The row written back with applicationId * 2 lines up with the stored id when
                    // that id was even, e.g. 14 to 7 and back to 14; the state is also set to NONE
                    // on the event record so screens reading the event table see the cancel.
                    eventDatabase.insertOrUpdate(event);

                    // notify listeners so that they are able do their job
                    eventDatabase.notifyChange();
                    // Both tables are notified because observers of either one may show this
                    // request.
                    invitationDatabase.notifyChange();
                } else {
                    // cancel active request for participation
                    long invitationId = invitationDatabase.getInvitationId(userId, eventId) / 2;

                    // remove request from server
                    zenroviaConnector.updateEventInvitation(invitationId, new UpdateStateDTO("declined"));
                    // and from local storage
                    invitationDatabase.declineParticipationRequest(userId, eventId);
                }
            }

            // Sent on every path through the try block, including the organiser branch, whose
            // local change arrives only later through the sync.
            getApplicationContext().sendBroadcast(new Intent(ACTION_CANCELED_EVENT));

            // notify others that our event has been canceled
            eventDatabase.notifyChange();
        } catch (RetrofitError e) {
            // Any RetrofitError thrown by the server calls ends here; local writes placed after a
            // throwing call in the same branch do not run.
            Log.e(TAG, "Cannot cancel on server", e);
            getApplicationContext().sendBroadcast(new Intent(ACTION_CANCEL_FAILED));
        }
    }

    /**
     * Joins the signed-in user: with a local invitation it accepts it, otherwise it sends a new
     * participation request.
     */
    private void handleJoinEvent(long eventId) {
        ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(getApplicationContext());
        NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());

        Cursor c = eventDatabase.getEvent(eventId);
        c.moveToFirst();
        EventDatabase.EventRecord event = EventDatabase.EventRecord.fromCursor(c);
        c.close();

        InvitationDatabase invitationDatabase = DatabaseFactory.getInvitationDatabase(getApplicationContext());

        // Boxed Long so it can be passed straight into getInvitationId, whose null result marks
        // that no invitation exists.
        Long userId = AccountUtils.getZenroviaAccountId(getApplicationContext());
        Long invitationId = invitationDatabase.getInvitationId(userId, eventId);


        try {
            if (invitationId != null) {
                // As in cancel, the stored id is halved before it is sent, e.g. 22 becomes 11.
                zenroviaConnector.updateEventInvitation(invitationId / 2, new UpdateStateDTO("accepted"));
                event.setState(EventStateDatabase.EventState.PARTICIPATING);
                invitationDatabase.acceptParticipationRequest(userId, eventId);
                // Notification observers are told because accepting an invitation changes what
                // they show.
                notificationDatabase.notifyChange();
            } else {
                zenroviaConnector.requestParticipation(new ApplicationRequestDTO(eventId));
                // Without an invitation the outcome is only a pending request, so the state
                // becomes REQUEST_PENDING, not PARTICIPATING.
                event.setState(EventStateDatabase.EventState.REQUEST_PENDING);
            }
        } catch (RetrofitError e) {
            // Only network errors are logged; HTTP errors still send the failure broadcast below,
            // just without a log line.
            if (e.isNetworkError()) {
                Log.e(TAG, "Could not join event [id=" + eventId + "] due to network error");
            }

            getApplicationContext().sendBroadcast(new Intent(ACTION_JOIN_FAILED));
            // Returning here keeps the event row unchanged when the server rejected the call or
            // could not be reached.
            return;
        }

        // Saves the state chosen in the try block, then notifies so lists reading the event table
        // reload.
        eventDatabase.insertOrUpdate(event);
        eventDatabase.notifyChange();

        getApplicationContext().sendBroadcast(new Intent(ACTION_JOINED_EVENT));
    }

    /**
     * Mirrors handleCancelEvent but works against ActivityInvitationDatabase, keyed by sender
     * instead of the current user.
     */
    private void handleCancelActivity(long eventId, long senderId) {
        ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(getApplicationContext());
        ActivityInvitationDatabase activityInvitationDatabase = DatabaseFactory.getActivityInvitationDatabase(getApplicationContext());

        Cursor c = eventDatabase.getEvent(eventId);
        c.moveToFirst();
        EventDatabase.EventRecord event = EventDatabase.EventRecord.fromCursor(c);
        c.close();

        long userId = AccountUtils.getZenroviaAccountId(getApplicationContext());

        try {
            // The organiser path is the same as in handleCancelEvent: cancel on the server, then
            // sync.
            if (userId == event.getOrganiserId()) {
                // we are organizing the event so let's cancel it from the server
                zenroviaConnector.cancelEvent(eventId);

                // request a sync to synchronize the local database
                ZenroviaSyncAdapter.requestSync();
            } else {
                // Only public events are handled for non-organisers; for a private one nothing is
                // changed, yet the canceled broadcast below is still sent.
                if (event.getIsPublic()) {
                    // Activity invitation ids are passed to the server as stored, without the
                    // halving used for InvitationDatabase ids.
                    Long invitationId = activityInvitationDatabase.getInvitationId(senderId, eventId);

                    // cancel/decline active request for participation
                    zenroviaConnector.updateEventInvitation(invitationId, new UpdateStateDTO("declined"));

                    // let's remove that record from our database
                    activityInvitationDatabase.declineParticipationRequest(senderId, eventId);
                }
            }

            // Success broadcast and event table notification run for every branch that did not
            // throw.
            getApplicationContext().sendBroadcast(new Intent(ACTION_CANCELED_EVENT));

            // notify others that our event has been canceled
            eventDatabase.notifyChange();
        } catch (RetrofitError e) {
            Log.e(TAG, "Cannot cancel on server", e);
            getApplicationContext().sendBroadcast(new Intent(ACTION_CANCEL_FAILED));
        }
    }

    /**
     * Mirrors handleJoinEvent, but the invitation is looked up by sender in the activity
     * invitation table and its id is sent as stored.
     */
    private void handleJoinActivity(long eventId, long senderId) {
        ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(getApplicationContext());
        NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());
        ActivityInvitationDatabase activityInvitationDatabase = DatabaseFactory.getActivityInvitationDatabase(getApplicationContext());

        Cursor c = eventDatabase.getEvent(eventId);
        c.moveToFirst();
        EventDatabase.EventRecord event = EventDatabase.EventRecord.fromCursor(c);
        c.close();

        // A null result means this sender has no stored invitation for the event, which leads to a
        // plain participation request.
        Long invitationId = activityInvitationDatabase.getInvitationId(senderId, eventId);

        try {
            if (invitationId != null) {
                zenroviaConnector.updateEventInvitation(invitationId, new UpdateStateDTO("accepted"));
                event.setState(EventStateDatabase.EventState.PARTICIPATING);
                activityInvitationDatabase.acceptParticipationRequest(senderId, eventId);
                notificationDatabase.notifyChange();
            } else {
                zenroviaConnector.requestParticipation(new ApplicationRequestDTO(eventId));
                event.setState(EventStateDatabase.EventState.REQUEST_PENDING);
            }
        } catch (RetrofitError e) {
            if (e.isNetworkError()) {
                Log.e(TAG, "Could not join event [id=" + eventId + "] due to network error");
            }

            getApplicationContext().sendBroadcast(new Intent(ACTION_JOIN_FAILED));
            // As in handleJoinEvent, an error leaves the local event row untouched.
            return;
        }

        // The local state is saved only after the server accepted the change.
        eventDatabase.insertOrUpdate(event);
        eventDatabase.notifyChange();

        getApplicationContext().sendBroadcast(new Intent(ACTION_JOINED_EVENT));

    }

    /**
     * Creates the event on the server, invites the given users, then stores the returned event
     * locally as PARTICIPATING for its creator.
     */
    private void handleCreateEvent(EventCreationDTO eventDTO, long[] invitedUserIds, Uri imageUri) {
        try {
            ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());

            EventDTO createdEvent = remoteCreateEvent(eventDTO, imageUri);

            // ArrayUtils.isEmpty is true for both null and zero-length arrays, so no invitation
            // call is made for an empty list.
            if (!ArrayUtils.isEmpty(invitedUserIds)) {
                // Boxes the ids for the DTO, e.g. long[]{4, 9} becomes List<Long> [4, 9], tied to
                // the server-assigned id of the new event.
                zenroviaConnector.addEventInvitations(new CreateEventInvitationsDTO(createdEvent.getId(), Arrays.asList(ArrayUtils.toObject(invitedUserIds))));
            }

            // The success broadcast is sent once both server calls return, before the local row is
            // written; an exception after this point still reaches the catch block.
            getApplicationContext().sendBroadcast(new Intent(ACTION_CREATE_EVENT_SUCCESSFUL));

            DTOAdapter<EventDTO, EventDatabase.EventRecord> adapter = DTOAdapter.getEventAdapter();
            EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(getApplicationContext());

            // The local record is built from the server's reply, so it carries server-assigned
            // fields such as the id.
            EventDatabase.EventRecord event = adapter.convert(createdEvent);
            event.setState(EventStateDatabase.EventState.PARTICIPATING);

            eventDatabase.insertOrUpdate(event);
            eventDatabase.notifyChange();
        } catch (Exception e) {
            getApplicationContext().sendBroadcast(new Intent(ACTION_CREATE_EVENT_FAILED));

            Log.e(TAG, "Create event failed", e);
        }
    }

    /**
     * Without an image the DTO is sent whole; with one, every field is sent as a separate text
     * part next to the image bytes.
     */
    private EventDTO remoteCreateEvent(EventCreationDTO eventDTO, Uri imageUri) throws IOException {
        EventDTO event;

        ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());

        if (imageUri == null) {
            event = zenroviaConnector.createEvent(eventDTO);
        } else {
            // Picasso's get() loads the image synchronously on this worker thread, scaled and
            // centre-cropped to exactly 300 by 300 pixels.
            Bitmap image = Picasso.with(getApplicationContext()).load(imageUri).resize(300, 300).centerCrop().get();

            ContentResolver cr = getContentResolver();
            String mimeType = cr.getType(imageUri);
            // The file name suffix comes from the content type, e.g. image/jpeg gives jpg and so
            // the name event.jpg.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            String filename = "event." + ext;

            TypedByteArray imageBytes = new NamedTypedByteArray(filename, mimeType, BitmapUtils.toByteArray(image));

            // Times are formatted in UTC with milliseconds and a literal Z, so the server gets the
            // same instant whatever the device time zone.
            DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
            String startDate = format.print(eventDTO.getBeginTime().getTime());
            String endDate = format.print(eventDTO.getEndTime().getTime());

            // Numbers and booleans go through String.valueOf, e.g. latitude 52.5 becomes "52.5"
            // and allDay true becomes "true"; optional fields are passed as null rather than
            // wrapped, while location name, flags and coordinates are always wrapped.
            event = zenroviaConnector.createEvent(
                    new TypedString(String.valueOf(eventDTO.getCategoryId())),
                    new TypedString(startDate),
                    new TypedString(endDate),
                    eventDTO.getName() == null ? null : new TypedString(eventDTO.getName()),
                    eventDTO.getDescription() == null ? null : new TypedString(eventDTO.getDescription()),
                    new TypedString(String.valueOf(eventDTO.getLatitude())),
                    new TypedString(String.valueOf(eventDTO.getLongitude())),
                    new TypedString(eventDTO.getLocationName()),
                    new TypedString(String.valueOf(eventDTO.getAllDay())),
                    new TypedString(String.valueOf(eventDTO.getIsPublic())),
                    new TypedString(String.valueOf(eventDTO.getCompetitive())),
                    eventDTO.getAttendeesLimit() == null ? null : new TypedString(String.valueOf(eventDTO.getAttendeesLimit())),
                    eventDTO.getAuthorizationLevel() == null ? null : new TypedString(eventDTO.getAuthorizationLevel()),
                    eventDTO.getGenderLimit() == null ? null : new TypedString(eventDTO.getGenderLimit()),
                    eventDTO.getLowerAgeLimit() == null ? null : new TypedString(String.valueOf(eventDTO.getLowerAgeLimit())),
                    eventDTO.getUpperAgeLimit() == null ? null : new TypedString(String.valueOf(eventDTO.getUpperAgeLimit())),
                    imageBytes);
        }

        return event;
    }
}
