package app.zenrovia.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import app.zenrovia.MyEventDetailsActivity;
import app.zenrovia.R;
import app.zenrovia.chat.impl.ZenroviaChatManager;

/**
 * Posts and removes the app's status-bar notifications that belong to chats and events.
 */
public class NotificationHelper {

    /**
     * Removes the notification of one chat room. A chat notification's id is the hash of the room
     * name as the push message carried it, with or without the room's host part, so both forms are
     * cancelled.
     */
    public static void cancelChatNotification(Context context, String mucJabberId) {
        if (mucJabberId == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String roomName = mucJabberId.split("@")[0];
        notificationManager.cancel(roomName.hashCode());
        // Room addresses are the room name at the "event." subdomain of the chat server.
        notificationManager.cancel((roomName + "@event." + ZenroviaChatManager.SERVER).hashCode());
        // Skipped when the id was already bare, since that hash was cancelled above.
        if (!mucJabberId.equals(roomName)) {
            notificationManager.cancel(mucJabberId.hashCode());
        }
    }

    /**
     * Asks the organiser to report on an event that has ended; tapping it opens the event's
     * participants. Each event has its own notification, and nothing is posted while the user has
     * turned notifications off.
     */
    public static void makeReportPromptNotification(Context context, String eventDescription, long eventId) {
        // Notifications are on by default, until the user turns them off.
        if (!PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("notifications_enable_all", true)) {
            return;
        }
        // The same event always gives the same id, so a repeated prompt replaces the earlier one
        // instead of stacking.
        int notificationId = ("report_prompt_" + eventId).hashCode();

        Intent intent = new Intent(context, MyEventDetailsActivity.class);
        intent.putExtra(MyEventDetailsActivity.EVENT_ID, eventId);
        intent.putExtra(MyEventDetailsActivity.SHOW_TAB, MyEventDetailsActivity.TAB_PEOPLE);
        // The request code differs per event and the extras are updated, so every notification
        // opens its own event.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A null description falls back to a text with no placeholder.
        String text = eventDescription != null
                ? context.getResources().getString(R.string.notification_helper_report_prompt, eventDescription)
                : context.getResources().getString(R.string.notification_helper_report_prompt_no_description);

        // Auto-cancel removes the notification on tap. The big text style shows the full text when
        // expanded, and the content text is the collapsed line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }
}
