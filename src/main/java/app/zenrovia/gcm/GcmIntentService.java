/*
 * Turns Google Cloud Messaging pushes into local database updates, sync requests, chat service
 * starts and system notifications. onHandleIntent runs on the IntentService worker thread and
 * filters by GCM message type. It hands data messages to handleGcmMessage, which branches on the
 * "type" extra. Each branch may request a sync, write notification, application or
 * contact-invitation rows, and post a notification through one of the routing helpers. Every
 * helper ends in sendNotification or sendNotificationWithPic, which check the user's preference,
 * load a large icon synchronously with Picasso and post under the shared id 1 or a per-room chat
 * id. The wake lock taken by GcmBroadcastReceiver is released only after handling returns.
 */
package app.zenrovia.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.zenrovia.MainActivity;
import app.zenrovia.NotificationActivity;
import app.zenrovia.R;
import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.chat.ChatOverviewActivity;
import app.zenrovia.chat.ChatService;
import app.zenrovia.chat.NotificationHelper;
import app.zenrovia.database.ActivityApplicationDatabase;
import app.zenrovia.database.ContactInvitationDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.sync.ZenroviaSyncAdapter;
import app.zenrovia.util.EventUtil;
import app.zenrovia.util.MyProfile;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import org.jivesoftware.smack.SmackAndroid;

/**
 * IntentService processes one intent at a time on a background thread, so the blocking Picasso
 * get() calls and the network user lookup below can run directly without their own threads.
 */
public class GcmIntentService extends IntentService {
    /**
     * All notifications use this single slot except chat ones that carry a sender picture, so a
     * newer notification replaces the one already showing.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String ACTION_GCM_RECEIVED = "gcm_received";
    NotificationCompat.Builder builder;

    private static final String TAG = "GcmIntentService";
    /**
     * Fetched again inside each send method before use, so no state carries over from one intent
     * to the next.
     */
    private NotificationManager mNotificationManager;

    /**
     * The string passed to IntentService names its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
        Log.i(TAG, "GCM Intent Service - Constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "GCM Intent Service - Handle Intent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                /*
                 * Filter messages based on message type. Since it is likely
                 * that GCM will be extended in the future with new message
                 * types, just ignore any message types you're not interested
                 * in, or that you don't recognize.
                 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Send errors are shown with the whole extras bundle dumped as text and open
                // NotificationActivity when tapped.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                // deleted messages are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Only data messages reach the dispatcher; deleted and unrecognised types fall
                // straight through to the wake lock release below.
                Log.i(TAG, "GCM Intent Service - type message = gcm");
                handleGcmMessage(extras);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Dispatches on the "type" extra, compared case-insensitively, and only the first matching
     * branch runs. A missing type matches no branch and ends in the final catch-all, which shows
     * any non-blank "message" and opens the home screen.
     */
    private void handleGcmMessage(Bundle extras) {
        Log.i(TAG, "Received: " + extras.toString());
        String messageType = extras.getString("type");
        if("report_prompt".equalsIgnoreCase(messageType)) {
            // The sync is requested before the prompt is built; the prompt itself is checked only
            // against what is already in the local database.
            ZenroviaSyncAdapter.requestSync();
            handlePostEventReportPrompt(extras);
        } else if("chat".equalsIgnoreCase(messageType)) {

            // When mucname is missing or empty, no chat notification is posted, but the chat
            // service start and the sync below still run.
            if (extras.getString("mucname") != null && !extras.getString("mucname").isEmpty()) {
                String myID = String.valueOf(MyProfile.get(getApplicationContext()).getId());
                String mucName = extras.getString("mucname");
                // The id is the hash of the full room name, taken before any "@" suffix is
                // removed, so each room keeps its own notification slot and a new message replaces
                // that room's previous one.
                int notificationId = makeId(mucName);
                // Names containing "attendees" skip the sender lookup and get a text-only
                // notification under the shared id 1, opening the chat overview.
                if (mucName.contains("attendees"))
                {
                    sendChatNotification(extras.getString("message"));
                }
                else {
                    // Only the part before the first "@" is parsed, so a name like
                    // "a-o12-u34@host" is read as "a-o12-u34".
                    if (mucName.contains("@")) {
                        mucName = mucName.split("@")[0];
                    }
                    String user = "";
                    String organiser = "";
                    // With an underscore, "a-o12_x-u34" gives user "34" (after "-u", up to "_")
                    // and organiser "12" (the part before "_", after "-o"). Without one,
                    // "a-o12-u34" gives user "34" and organiser "12". A name lacking "-u" or "-o"
                    // makes the [1] index throw.
                    if (mucName.contains("_")) {
                        user = mucName.split("-u")[1].split("_")[0];
                        organiser = mucName.split("_")[0].split("-o")[1];
                    } else {
                        user = mucName.split("-u")[1];
                        organiser = mucName.split("-u")[0].split("-o")[1];
                    }
                    String sender = "";
                    // The sender is whichever of the two ids is not the local user: if the local
                    // id is 34 in the example, the sender is 12.
                    if (user.equals(myID)) {
                        sender = organiser;
                    } else {
                        sender = user;
                    }
                    // This is a network lookup; a null result means the message is still processed
                    // but no notification is shown.
                    UserDatabase.UserRecord senderRecord = fetchUser(sender);
                    if (senderRecord != null)
                    {
                        sendChatNotificationWithPic(extras.getString("message"), senderRecord.getAvatarUrl(), notificationId);
                    }
                }
            }

            //the receipt of the gcm message means that we need to start the xmpp service
            if(!isMyServiceRunning(ChatService.class)) {
                SmackAndroid.init(getApplicationContext());
                ChatService.startChatService(getApplicationContext());
            }
            ZenroviaSyncAdapter.requestSync();
        }
        else if("default".equalsIgnoreCase(messageType)) {
            ZenroviaSyncAdapter.requestSync();
            // Generic messages open the home screen rather than the notification list.
            sendNotificationToHome(extras.getString("message"));
        }
        else if("application".equalsIgnoreCase(messageType)) {
            ZenroviaSyncAdapter.requestSync();
            // The avatar URL is passed through without a null check, unlike the invitation
            // helpers, which fall back to the logo.
            sendNotificationApplication(extras.getString("message"),extras.getString("avatarurl"));
        }

        else if("application.cancelled".equalsIgnoreCase(messageType)) {
            // Cancellation handling depends on the status stored locally for the application that
            // matches this event and sender. "pending" deletes its notifications and the
            // application; "accepted" marks its notification as cancelled and deletes the
            // application. "cancelled" only deletes, and all three notify the user. "rejected"
            // deletes silently, and any other status changes nothing.
            final NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());
            final ActivityApplicationDatabase activityApplicationDatabase = DatabaseFactory.getActivityApplicationDatabase(getApplicationContext());
            DatabaseFactory.getEventDatabase(getApplicationContext());
            String senderId = extras.getString("sender");
            String eventId = extras.getString("event");
            // Both ids arrive as strings and are parsed with Long.valueOf, so a missing or
            // non-numeric value throws here.
            final long activityApplicationId = activityApplicationDatabase.getActivityApplicationId(Long.valueOf(eventId), Long.valueOf(senderId));
            String status = activityApplicationDatabase.getActivityApplicationStatus(activityApplicationId);
            if (status.contentEquals("pending"))
            {
                // The lambdas capture locals, which is why the ids are final or effectively final;
                // each write is wrapped in DatabaseFactory.retryOnLocked.
                DatabaseFactory.retryOnLocked(() -> notificationDatabase.deleteNotifByApplicationId(activityApplicationId));
                DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.deleteApplication(activityApplicationId));
                sendNotificationApplication(extras.getString("message"), extras.getString("avatarurl"));
            }
            else if (status.contentEquals("accepted"))
            {
                // An accepted application keeps its feed row, which is rewritten as cancelled with
                // "OK", instead of being deleted as in the pending case.
                DatabaseFactory.retryOnLocked(() -> notificationDatabase.cancelledActivityApplication(
                        String.valueOf(activityApplicationId), "4_Zenrovia Activity Feed", "application.cancelled", "OK"));

                DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.deleteApplication(activityApplicationId));
                sendNotificationApplication(extras.getString("message"), extras.getString("avatarurl"));
            }
            else if (status.contentEquals("cancelled"))
            {
                DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.deleteApplication(activityApplicationId));
                sendNotificationApplication(extras.getString("message"), extras.getString("avatarurl"));
            }
            else if (status.contentEquals("rejected"))
            {
                DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.deleteApplication(activityApplicationId));
            }
        }

        else if("event_application.accepted".equalsIgnoreCase(messageType)) {
            // An acceptance stores the application locally as "accepted" for the local user, then
            // records a "YES" feed row, then notifies and requests a sync.
            final NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());
            final ActivityApplicationDatabase activityApplicationDatabase = DatabaseFactory.getActivityApplicationDatabase(getApplicationContext());
            DatabaseFactory.getEventDatabase(getApplicationContext());
            String senderId = extras.getString("sender");
            String eventId = extras.getString("event");
            final String otherApplicationId = extras.getString("application");

            // The application id comes from the server's "application" extra rather than the local
            // lookup used in the cancellation branch.
            DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.addActivityApplication(
                    Long.valueOf(otherApplicationId), MyProfile.get(getApplicationContext()).getId(), Long.valueOf(eventId), "accepted"));

            // The feed row holds the sender, the event, the application id and the current time in
            // milliseconds.
            DatabaseFactory.retryOnLocked(() -> notificationDatabase.addNotification(senderId, eventId,
                    "4_Zenrovia Activity Feed", "event_application.accepted", otherApplicationId, System.currentTimeMillis(), "YES"));

            sendNotificationApplication(extras.getString("message"), extras.getString("avatarurl"));
            ZenroviaSyncAdapter.requestSync();
        }

        else if("event_application.declined".equalsIgnoreCase(messageType)) {
            final NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());
            final ActivityApplicationDatabase activityApplicationDatabase = DatabaseFactory.getActivityApplicationDatabase(getApplicationContext());
            DatabaseFactory.getEventDatabase(getApplicationContext());
            String senderId = extras.getString("sender");
            String eventId = extras.getString("event");
            final String otherApplicationId = extras.getString("application");

            // Declines mirror acceptances but store "rejected" and "NO", and no sync is requested
            // in this branch.
            DatabaseFactory.retryOnLocked(() -> activityApplicationDatabase.addActivityApplication(
                    Long.valueOf(otherApplicationId), MyProfile.get(getApplicationContext()).getId(), Long.valueOf(eventId), "rejected"));

            DatabaseFactory.retryOnLocked(() -> notificationDatabase.addNotification(senderId, eventId,
                    "4_Zenrovia Activity Feed", "event_application.declined", otherApplicationId, System.currentTimeMillis(), "NO"));

            sendNotificationApplication(extras.getString("message"),extras.getString("avatarurl"));
        }

        else if("event_invitation".equalsIgnoreCase(messageType)) {
            ZenroviaSyncAdapter.requestSync();
            sendNotificationEventInvitation(extras.getString("message"),extras.getString("avatarurl"));
        }

        else if("event_invitation.accepted".equalsIgnoreCase(messageType)) {
            ZenroviaSyncAdapter.requestSync();
            // Replies to event invitations use the text-only path under id 1 and open
            // NotificationActivity.
            sendNotification(extras.getString("message"));
        }

        else if("event_invitation.declined".equalsIgnoreCase(messageType)) {
            ZenroviaSyncAdapter.requestSync();
            sendNotification(extras.getString("message"));
        }

        else if("group_invitation".equalsIgnoreCase(messageType)) {
            ZenroviaSyncAdapter.requestSync();
            sendNotificationGroupInvitation(extras.getString("message"),extras.getString("avatarurl"));
        }

        else if("group_invitation.accepted".equalsIgnoreCase(messageType)) {
            // Group acceptances read "senderid", "groupid" and "groupinviteid", unlike the
            // "sender" and "event" keys used by application messages.
            final NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());
            DatabaseFactory.getGroupDatabase(getApplicationContext());
            final String groupInviteId = extras.getString("groupinviteid");
            final String senderId = extras.getString("senderid");
            final String groupId = extras.getString("groupid");
            // The group id goes into the argument slot that application rows fill with the event
            // id.
            DatabaseFactory.retryOnLocked(() -> notificationDatabase.addNotification(senderId, groupId,
                    "4_Zenrovia Activity Feed", "group_invitation.accepted", groupInviteId, System.currentTimeMillis(), "YES"));
            ZenroviaSyncAdapter.requestSync();
            sendNotificationGroupInvitation(extras.getString("message"), extras.getString("avatarurl"));
        }

        else if("contact_invitation".equalsIgnoreCase(messageType)){
            ZenroviaSyncAdapter.requestSync();
            sendNotificationContactInvitation(extras.getString("message"), extras.getString("avatarurl"));
        }

        else if("contact.accepted".equalsIgnoreCase(messageType)) {
            // Here the sync is requested before the local rows are written, the reverse of the
            // event acceptance branch.
            ZenroviaSyncAdapter.requestSync();

            final NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getApplicationContext());
            final ContactInvitationDatabase contactInvitationDatabase = DatabaseFactory.getContactInvitationDatabase(getApplicationContext());
            String senderId = extras.getString("senderid");
            final String contactInvitationId = extras.getString("contactinviteid");

            // Contact acceptances have no event or group, so null goes into that slot.
            DatabaseFactory.retryOnLocked(() -> notificationDatabase.addNotification(senderId, null,
                    "4_Zenrovia Activity Feed", "contact.accepted", contactInvitationId, System.currentTimeMillis(), "YES"));

            // insertOrReplace keeps a single invitation row per id, with the local user first and
            // the sender second, so a repeated push does not add a second row.
            DatabaseFactory.retryOnLocked(() -> contactInvitationDatabase.insertOrReplace(Long.valueOf(contactInvitationId),
                    MyProfile.get(getApplicationContext()).getId(), Long.valueOf(senderId), "accepted"));

            sendNotificationContactInvitation(extras.getString("message"), extras.getString("avatarurl"));
        }

        else if("zenrovia".equalsIgnoreCase(messageType)){
            ZenroviaSyncAdapter.requestSync();
            sendNotificationZenrovia(extras.getString("message"),extras.getString("avatarurl"));
        }

        else if(extras.getString("message") != null && !extras.getString("message").isEmpty() && !extras.getString("message").contentEquals(" ")){
                sendNotificationToHome(extras.getString("message"));
        }
    }

    /**
     * Posts a report prompt only when every check passes: an event id is present, the event exists
     * locally, a local profile exists, the local user organised the event and at least one
     * participant is stored. Each failed check logs the bundle and returns.
     */
    private void handlePostEventReportPrompt(Bundle extras) {
        String eventIdString = extras.getString("event_id");
        Long eventId = eventIdString == null ? null : Long.valueOf(eventIdString);
        if(eventId == null) {
            Log.e(TAG, "Server sent a post event report prompt, but didn't say for which event. Bundle:"+extras.toString());
            return;
        }
        EventDatabase.EventRecord event = EventDatabase.getEvent(this, eventId);
        if(event == null) {
            Log.e(TAG, "Server sent a post event report prompt, but the event does not exist in the local database. Ignoring. Bundle:"+extras.toString());
            return;
        }
        UserDatabase.UserRecord me = MyProfile.get(this);
        if(me == null) {
            Log.e(TAG, "Server sent a post event report prompt, but no local user is available. Ignoring. Bundle:"+extras.toString());
            return;
        }
        if(me.getId() != event.getOrganiserId()) {
            Log.e(TAG, "Server sent a post event report prompt, but the local user is not the organiser. Ignoring. Bundle:"+extras.toString());
            return;
        }
        // Only the row count is needed, so the cursor is closed on both paths before the prompt is
        // built.
        Cursor users = DatabaseFactory.getUserDatabase(getApplicationContext()).getParticipatingUsersForEvent(eventId);
        if(users.getCount() == 0) {
            Log.e(TAG, "Server sent a post event report prompt for event without participants. Ignoring. Bundle:"+extras.toString());
            users.close();
            return;
        } else {
            users.close();
        }
        NotificationHelper.makeReportPromptNotification(this, EventUtil.getEventDescription(this, event), eventId);
    }

    private void sendNotification(String msg) {
        Log.i(TAG, "GCM Intent Service - Send Notification");
        // The four routing helpers below differ only in the activity opened when tapped and in
        // whether an avatar is shown.
        sendNotification(msg, new Intent(this, NotificationActivity.class));
    }

    private void sendNotificationToHome(String msg) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to Home");
        sendNotification(msg, new Intent(this, MainActivity.class));
    }

    private void sendChatNotification(String msg) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to chat overview");
        sendNotification(msg, new Intent(this, ChatOverviewActivity.class));
    }


    private void sendNotificationApplication(String msg, String avatarUrl) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to notifications");
        sendNotificationWithPic(msg, new Intent(this, NotificationActivity.class), avatarUrl);
    }

    private void sendNotificationEventInvitation(String msg, String avatarUrl) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to notifications");
        // Without an avatar URL, the logo variant is used instead of a picture load.
        if (avatarUrl == null) {
            sendNotification(msg, new Intent(this, NotificationActivity.class));
        }
        else{
            sendNotificationWithPic(msg, new Intent(this, NotificationActivity.class), avatarUrl);
        }
    }

    private void sendNotificationGroupInvitation(String msg, String avatarUrl) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to notifications");
        if (avatarUrl == null) {
            sendNotification(msg, new Intent(this, NotificationActivity.class));
        }
        else{
            sendNotificationWithPic(msg, new Intent(this, NotificationActivity.class), avatarUrl);
        }

    }

    private void sendNotificationContactInvitation(String msg, String avatarUrl) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to notifications");
        if (avatarUrl == null) {
            sendNotification(msg, new Intent(this, NotificationActivity.class));
        }
        else{
            sendNotificationWithPic(msg, new Intent(this, NotificationActivity.class), avatarUrl);
        }
    }

    private void sendNotificationZenrovia(String msg, String avatarUrl) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to notifications");
        if (avatarUrl == null) {
            sendNotification(msg, new Intent(this, NotificationActivity.class));
        }
        else{
            sendNotificationWithPic(msg, new Intent(this, NotificationActivity.class), avatarUrl);
        }

    }

    /**
     * Only this path passes a per-room id, so chat notifications from different rooms can show
     * side by side.
     */
    private void sendChatNotificationWithPic(String msg, String avatarUrl, int notificationId) {
        Log.i(TAG, "GCM Intent Service - Send Notification and route to Chat Overview");
        sendNotificationWithPic(msg, new Intent(this, ChatOverviewActivity.class), avatarUrl, notificationId);
    }

    /**
     * Common builder for text notifications. It always uses the app logo as the large icon and
     * always posts under NOTIFICATION_ID.
     */
    private void sendNotification(String msg, Intent activityIntent) {
        Log.i(TAG, "GCM Intent Service - Send Notification with Intent");

        // The "notifications_enable_all" preference defaults to true when unset. When it is false
        // nothing is posted, although database writes and sync requests in the caller have already
        // happened.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifications_enable_all", true)) {
            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Request code 0 and flags 0 mean a matching existing PendingIntent is reused. Since
            // these intents carry no extras, reuse does not change which activity opens.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
            Bitmap pic = null;
            try {
                // Picasso get() blocks until the bitmap is loaded. Any failure is only printed,
                // leaving pic null so the notification shows without a large icon.
                pic = Picasso.with(getApplicationContext()).load(R.drawable.logo_flat).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setLargeIcon(pic)
                            .setContentTitle(("Zenrovia"))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        }

    }

    /**
     * Same builder as sendNotification, but it loads the large icon from avatarUrl and posts under
     * the caller's id.
     */
    private void sendNotificationWithPic(String msg, Intent activityIntent, String avatarUrl, int notificationId) {
        Log.i(TAG, "GCM Intent Service - Send Notification with Intent - show user pic");

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifications_enable_all", true)) {
            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
            Bitmap pic = null;
            try {
                // A failed avatar download leaves pic null instead of falling back to the logo.
                pic = Picasso.with(getApplicationContext()).load(avatarUrl).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(("Zenrovia"))
                            .setLargeIcon(pic)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(notificationId, mBuilder.build());

        }

    }

    /**
     * Same as the overload above, but it always uses NOTIFICATION_ID, so application and
     * invitation notifications replace one another.
     */
    private void sendNotificationWithPic(String msg, Intent activityIntent, String avatarUrl) {
        Log.i(TAG, "GCM Intent Service - Send Notification with Intent - show user pic");

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifications_enable_all", true)) {
            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
            Bitmap pic = null;
            try {
                pic = Picasso.with(getApplicationContext()).load(avatarUrl).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(("Zenrovia"))
                            .setLargeIcon(pic)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        }

    }

    /**
     * The result can be any int, including negative values. Two rooms whose names hash alike share
     * one slot, and a hash of 1 shares the general slot.
     */
    private static int makeId(String mucJid) {
        return mucJid.hashCode();
    }

    /**
     * Compares fully qualified class names against every running service the system reports;
     * Integer.MAX_VALUE asks for no limit on the list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the sender over the network and converts the DTO to a local record without storing
     * it.
     */
    private UserDatabase.UserRecord fetchUser(String sender) {
        try {
            // Any exception, including a non-numeric sender id from Long.valueOf, is logged and
            // turns into a null return, so the caller simply skips the notification.
            UserDTO userDTO = ZenroviaConnection.get(getApplicationContext()).getUser(Long.valueOf(sender));
            return DTOAdapter.getUserAdapter().convert(userDTO);
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
