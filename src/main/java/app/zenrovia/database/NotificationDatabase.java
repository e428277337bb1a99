/*
 * Keeps the notification list in one SQLite table. Each row has a type, a group type used for
 * sectioning, a response, a read flag and source ids that tie it to an application, an activity
 * invitation, a group invitation, a contact invitation or a feed item. addNotification folds
 * incoming notifications in by type family, updating the row that already holds that family's id
 * or else inserting a new one. Other methods rewrite a row's type, group and response, mark rows
 * read, delete rows or test whether rows exist. Query cursors watch a shared URI, and markAllRead
 * and addNotificationZenrovia leave the notifyChange() call to their callers.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import org.apache.commons.lang3.ArrayUtils;

public class NotificationDatabase extends Database {
    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/notification");

    public static final String TABLE_NAME = "notification";

    public static final String GROUP_TYPE = "notification_group_type";
    /**
     * The leading digit sets the section order, because getNotifications sorts this column as
     * text, so "0_" comes before "1_". The comparison goes character by character, so a "10_"
     * prefix would fall between "1_" and "2_".
     */
    public static final String GROUP_TYPE_ACTIVITY_REQUESTS = "0_Activity Requests";
    public static final String GROUP_TYPE_ACTIVITY_INVITATION = "1_Activity Invitations";
    public static final String GROUP_TYPE_GROUP_INVITATION = "2_Group Invitations";
    public static final String GROUP_TYPE_CONTACT_INVITATION = "3_Contact Invitations";
    public static final String GROUP_TYPE_ZENROVIA_ACTIVITY_FEED = "4_Zenrovia Activity Feed";

    public static final String TYPE = "notification_type";
    /**
     * addNotification matches these by exact string, not by prefix, so a new variant must also be
     * listed in its branch there.
     */
    public static final String TYPE_APPLICATION = "application";
    public static final String TYPE_APPLICATION_ACCEPTED = "event_application.accepted";
    public static final String TYPE_APPLICATION_CANCELLED = "application.cancelled";
    public static final String TYPE_APPLICATION_DECLINED = "event_application.declined";
    public static final String TYPE_ACTIVITY_INVITATION = "event_invitation";
    public static final String TYPE_ACTIVITY_INVITATION_ACCEPTED = "event_invitation.accepted";
    public static final String TYPE_ACTIVITY_INVITATION_DECLINED = "event_invitation.declined";
    public static final String TYPE_GROUP_INVITATION = "group_invitation";
    public static final String TYPE_GROUP_INVITATION_ACCEPTED = "group_invitation.accepted";
    public static final String TYPE_GROUP_INVITATION_DECLINED = "group_invitation.declined";
    public static final String TYPE_CONTACT_INVITATION = "contact_invitation";
    public static final String TYPE_CONTACT_INVITATION_ACCEPTED = "contact.accepted";
    public static final String TYPE_CONTACT_INVITATION_DECLINED = "contact.declined";
    public static final String TYPE_ZENROVIA = "zenrovia";

    public static final String ID = "_id";
    public static final String SENDER_ID = "sender_id";
    public static final String EVENT_ID = "event_id";
    public static final String APPLICATION_ID = "application_id";
    public static final String ACTIVITY_INVITATION_ID = "activity_invitation_id";
    public static final String GROUP_JOIN_ID = "group_join_id";
    public static final String GROUP_INVITATION_ID = "group_invitation_id";
    public static final String CONTACT_INVITATION_ID = "contact_invitation_id";
    public static final String ZENROVIA_ID = "zenrovia_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String READ = "read";
    public static final String RESPONSE = "response";
    public static final String RESPONSE_PENDING = "PENDING";
    public static final String RESPONSE_OK = "OK";
    public static final String RESPONSE_YES = "YES";
    public static final String RESPONSE_NO = "NO";

    /**
     * New rows start unread because the read column defaults to 0.
     */
    private static final String WHERE_UNREAD = READ+" = 0";



    /**
     * Each source-id column is UNIQUE, which is what addNotification's update-then-insert relies
     * on. SQLite lets many rows hold NULL in a UNIQUE column, so rows of other families do not
     * clash. No conflict clause is given, so a duplicate insert fails and insertOrThrow raises.
     */
    public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + SENDER_ID + " INTEGER, "
            + APPLICATION_ID + " INTEGER, "
            + ACTIVITY_INVITATION_ID + " INTEGER, "
            + GROUP_INVITATION_ID + " INTEGER, "
            + CONTACT_INVITATION_ID + " INTEGER, "
            + EVENT_ID + " INTEGER, "
            + GROUP_JOIN_ID + " INTEGER, "
            + ZENROVIA_ID + " INTEGER, "
            + TIMESTAMP + " INTEGER NOT NULL, "
            + TYPE + " TEXT NOT NULL, "
            + GROUP_TYPE + " TEXT NOT NULL, "
            + READ + " INTEGER NOT NULL DEFAULT 0, "
            + RESPONSE + " TEXT NOT NULL,"
            + "UNIQUE("+APPLICATION_ID+"), "
            + "UNIQUE("+ACTIVITY_INVITATION_ID+"), "
            + "UNIQUE("+GROUP_INVITATION_ID+"), "
            + "UNIQUE("+CONTACT_INVITATION_ID+") "
            + ");";

    public NotificationDatabase(Context ctx, SQLiteOpenHelper dbHelper) {
        super(ctx, dbHelper);
    }

    public Cursor getUnreadNotifications() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Newest first: SQLite normally gives a row inserted without an explicit _id a rowid one
        // above the current largest.
        Cursor c = db.query(TABLE_NAME, null, WHERE_UNREAD, null, null, null, ID+" DESC");
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    public long getCountUnreadNotifications(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        return DatabaseUtils.queryNumEntries(db, TABLE_NAME, READ + "=0 ", null);
    }

    /**
     * Does not notify, so open cursors refresh only after notifyChange().
     */
    public void markAllRead() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(READ, 1);
        db.update(TABLE_NAME, cv, WHERE_UNREAD, null);
    }

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * type must be non-null, since contentEquals is called on it. Example: type
     * group_invitation.accepted with id 42 and event_id 7 writes group_join_id 7,
     * group_invitation_id 42 and event_id 7. It then updates the row whose group_invitation_id is
     * 42 and inserts only if no row matched.
     */
    public void addNotification(String sender_id, String event_id, String groupType, String type, String id, long timestamp, String response) {
        Log.d("Notification DB", "NDB - add notification");

        Log.d("Notification DB", "NDB -   with sender id:"+sender_id);

        Log.d("Notification DB", "NDB -   with event id:"+event_id);

        Log.d("Notification DB", "NDB -   with group type:"+groupType);

        Log.d("Notification DB", "NDB -   with type:"+type);
        Log.d("Notification DB", "NDB -   with id:"+id);
        Log.d("Notification DB", "NDB -   with timestamp:"+timestamp);
        Log.d("Notification DB", "NDB -   with response:"+response);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Stays empty when the type matches no family. In that case neither an update nor an
        // insert runs, yet observers are still notified at the end.
        String idString = "";

        if (type.contentEquals(TYPE_APPLICATION) || type.contentEquals(TYPE_APPLICATION_ACCEPTED) || type.contentEquals(TYPE_APPLICATION_CANCELLED) || type.contentEquals(TYPE_APPLICATION_DECLINED)){
            idString = TYPE_APPLICATION;
            // A null id leaves application_id out of values altogether.
            if (id != null) {
                values.put(APPLICATION_ID, id);
            }
        } else if (type.contentEquals(TYPE_ACTIVITY_INVITATION) || type.contentEquals(TYPE_ACTIVITY_INVITATION_ACCEPTED) || type.contentEquals(TYPE_ACTIVITY_INVITATION_DECLINED)){
            idString = TYPE_ACTIVITY_INVITATION;
            values.put(ACTIVITY_INVITATION_ID, id);
        } else if (type.contentEquals(TYPE_GROUP_INVITATION) || type.contentEquals(TYPE_GROUP_INVITATION_ACCEPTED) || type.contentEquals(TYPE_GROUP_INVITATION_DECLINED)){
            idString = TYPE_GROUP_INVITATION;
            values.put(GROUP_JOIN_ID, event_id);
            values.put(GROUP_INVITATION_ID, id);
        } else if (type.contentEquals(TYPE_CONTACT_INVITATION) || type.contentEquals(TYPE_CONTACT_INVITATION_ACCEPTED)) {
            idString = TYPE_CONTACT_INVITATION;
            values.put(CONTACT_INVITATION_ID, id);
        } else if (type.contentEquals(TYPE_ZENROVIA)){
            idString = TYPE_ZENROVIA;
            values.put(ZENROVIA_ID, id);
        }

        // Put only when present, so an update keeps the stored event_id when none is passed.
        if (event_id != null) {
            values.put(EVENT_ID, event_id);
        }

        // groupType and response must be non-null: their columns are NOT NULL, and both the update
        // and the insert throw on a null there.
        values.put(SENDER_ID, sender_id);
        values.put(TYPE, type);
        values.put(GROUP_TYPE, groupType);
        values.put(TIMESTAMP, timestamp);
        values.put(RESPONSE, response);

        // Each branch updates by the family's id column and inserts only when no row matched.
        // Replaying the same notification therefore rewrites one row instead of adding another.
        if (idString.contentEquals(TYPE_APPLICATION)){
            int count = db.update(TABLE_NAME, values, APPLICATION_ID + " = ?",
                    ArrayUtils.toArray(String.valueOf(id)));

            if (count == 0) {
                db.insertOrThrow(TABLE_NAME, null, values);
            }
        } else if (idString.contentEquals(TYPE_ACTIVITY_INVITATION)){
            int count = db.update(TABLE_NAME, values, ACTIVITY_INVITATION_ID + " = ?",
                    ArrayUtils.toArray(String.valueOf(id)));

            if (count == 0) {
                db.insertOrThrow(TABLE_NAME, null, values);
            }
        } else if (idString.contentEquals(TYPE_GROUP_INVITATION)){
            int count = db.update(TABLE_NAME, values, GROUP_INVITATION_ID + " = ?",
                    ArrayUtils.toArray(String.valueOf(id)));

            if (count == 0) {
                db.insertOrThrow(TABLE_NAME, null, values);
            }
        } else if (idString.contentEquals(TYPE_CONTACT_INVITATION)){
            int count = db.update(TABLE_NAME, values, CONTACT_INVITATION_ID + " = ?",
                    ArrayUtils.toArray(String.valueOf(id)));

            if (count == 0) {
                db.insertOrThrow(TABLE_NAME, null, values);
            }
        } else if (idString.contentEquals(TYPE_ZENROVIA)){
            int count = db.update(TABLE_NAME, values, ZENROVIA_ID + " = ?",
                    ArrayUtils.toArray(String.valueOf(id)));

            if (count == 0) {
                db.insertOrThrow(TABLE_NAME, null, values);
            }
        }

        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Unlike addNotification, this does not look for an existing row first, so callers can check
     * notifExists beforehand. db.insert reports a constraint failure by returning -1 rather than
     * throwing.
     */
    public void addNotificationZenrovia(Long sender_id, String type, String groupType, long timestamp, String event_id, long zenrovia_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(SENDER_ID, sender_id);
        values.put(TYPE, type);
        values.put(GROUP_TYPE, groupType);
        values.put(TIMESTAMP, timestamp);
        values.put(TIMESTAMP, System.currentTimeMillis());
        values.put(RESPONSE, event_id);
        values.put(ZENROVIA_ID, zenrovia_id);

        db.insert(TABLE_NAME, null, values);
    }

    /**
     * zenrovia_id is not UNIQUE, so this is true when one or more rows hold the id.
     */
    public boolean notifExists(long zenrovia_id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, ZENROVIA_ID+" = ?",
                ArrayUtils.toArray(String.valueOf(zenrovia_id)), null, null, null);

        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Both arguments must be non-null, because Android rejects a null selection argument with
     * IllegalArgumentException.
     */
    public boolean notificationExists(String sender_id, String event_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, EVENT_ID+" = ? AND "+SENDER_ID+" =  ? ",
                ArrayUtils.toArray(event_id, sender_id), null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }

    }

    public void deleteNotifByApplicationId(long application_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete(TABLE_NAME, APPLICATION_ID+"=" + application_id, null);

        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Rewrites type, group and response of the row with this _id and leaves ids, read flag and
     * timestamp alone. A new group_type moves the row to another section. An exception is printed
     * and swallowed, and then no notification fires.
     */
    public void updateGroupType(String id, String groupType, String type, String newResponse) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(GROUP_TYPE, groupType);
        values.put(TYPE, type);
        values.put(RESPONSE, newResponse);

        try {
            db.update(TABLE_NAME, values, ID + " = ?", ArrayUtils.toArray(String.valueOf(id)));
            context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void updateGroupTypeAndSenderId(String id, String groupType, String type, String newResponse, String sender_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(SENDER_ID, sender_id);
        values.put(GROUP_TYPE, groupType);
        values.put(TYPE, type);
        values.put(RESPONSE, newResponse);

        try {
            db.update(TABLE_NAME, values, ID + " = ?", ArrayUtils.toArray(String.valueOf(id)));
            context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Keyed by application_id, not _id, so it reaches the row that addNotification keeps for that
     * application.
     */
    public void cancelledActivityApplication(String id, String groupType, String type, String newResponse) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(GROUP_TYPE, groupType);
        values.put(TYPE, type);
        values.put(RESPONSE, newResponse);

        try {
            db.update(TABLE_NAME, values, APPLICATION_ID + " = ?", ArrayUtils.toArray(String.valueOf(id)));
            context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public Cursor getNotifications() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Ordered by group_type text, which the numeric prefixes turn into section order, and
        // newest first within each section.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, GROUP_TYPE+" ASC, "+ID+" DESC");
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }
}
