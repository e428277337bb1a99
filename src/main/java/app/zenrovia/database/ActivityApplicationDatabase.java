/*
 * Stores the user's applications to take part in events, one row per server id with user, event
 * and status. Cursor queries are tagged with a notification Uri, so observers refresh when
 * notifyChange is called; no write notifies by itself, so callers call notifyChange after changing
 * rows. Single-value lookups close their cursors and return null when no row matches, while the
 * Cursor methods leave closing to the caller.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.apache.commons.lang3.ArrayUtils;

public class ActivityApplicationDatabase extends Database {

    /**
     * With ON CONFLICT IGNORE, a second row for the same event and user is dropped without an
     * error.
     */
    public static String CREATE_TABLE = "CREATE TABLE activity_application (" +
            "_id INTEGER PRIMARY KEY, " +
            "user_id INTEGER NOT NULL, " +
            "event_id INTEGER NOT NULL, " +
            "status TEXT NOT NULL," +
            " UNIQUE(event_id, user_id) ON CONFLICT IGNORE " +
            ");";

    public static final String TABLE_NAME = "activity_application";
    public static final String ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String EVENT_ID = "event_id";
    public static final String STATUS = "status";


    /**
     * Used only as a key for change notifications, shared by the returned cursors and
     * notifyChange.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + TABLE_NAME);

    /**
     * Values of the status column; the accept and decline methods write accepted and rejected.
     */
    public static final String STATUS_PENDING = "pending";

    public static final String STATUS_ACCEPTED = "accepted";

    public static final String STATUS_CANCELLED = "cancelled";

    public static final String STATUS_REJECTED = "rejected";


    public ActivityApplicationDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    public Cursor getActivityApplications() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Newest server ids first, since the order is by _id descending.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, ID + " DESC");
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * Takes userId before eventId; the unique constraint allows at most one matching row.
     */
    public Cursor getActivityApplicationsForEventAndUsers(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, USER_ID + " = " + userId + " AND " + EVENT_ID + " = " + eventId, null, null, null, ID + " DESC");
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * True if the user has an application for any event.
     */
    public boolean applicationsForUserExists(long userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, USER_ID + " = ?", ArrayUtils.toArray(String.valueOf(userId)), null, null, null );
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }

    }


    /**
     * @param activityApplicationId the activityApplication Id
     * @return the eventId belonging to the activityApplication
     */
    public Long getEventId(long activityApplicationId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Looks up by primary key, so at most one row can match.
        Cursor c = db.query(TABLE_NAME, null, ID + " = ? ", ArrayUtils.toArray(String.valueOf(activityApplicationId)), null, null, null);

        try {
            if (!c.moveToFirst()) {
                return null;
            } else {
                return c.getLong(c.getColumnIndexOrThrow(EVENT_ID));
            }
        } finally {
            c.close();
        }
    }

    /**
     * @param eventId
     * @param userId
     * @return  the users application for this event, in case this event has applications.
     */
    public Long getActivityApplicationId(long eventId, long userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Returns the _id of the user's application for the event, or null when there is none.
        Cursor c = db.query(TABLE_NAME, null, EVENT_ID + " = ? AND " + USER_ID + " = ? ", ArrayUtils.toArray(String.valueOf(eventId),String.valueOf(userId)), null, null, null);

        try {
            if (!c.moveToFirst()) {
                return null;
            } else {
                return c.getLong(c.getColumnIndexOrThrow(ID));
            }
        } finally {
            c.close();
        }
    }

    /**
     * @param activityApplicationId the activityApplication Id
     * @return the status belonging to the activityApplication or null if activityApplicationId can not be found
     */
    public String getActivityApplicationStatus(long activityApplicationId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.query(TABLE_NAME, null, ID + " = ? ", ArrayUtils.toArray(String.valueOf(activityApplicationId)), null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            } else {
                return c.getString(c.getColumnIndexOrThrow(STATUS));
            }
        } finally {
            c.close();
        }
    }

    public boolean applicationsForUserAndEventExists(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, EVENT_ID + " = ? AND " + USER_ID + " = ?", ArrayUtils.toArray(String.valueOf(eventId), String.valueOf(userId)), null, null, null );
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }

    }


    /**
     * Deletes by primary key; a missing id deletes nothing, and no change is notified.
     */
    public void deleteApplication(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete(TABLE_NAME, ID + " = " + id , null);
    }

    /**
     * Upserts by server id: updates the row with that _id and inserts only when none matched. It
     * returns the new row id after an insert and 0 after an update; e.g. with id 7 already stored,
     * it returns 0 and replaces that row's user, event and status.
     */
    public long addActivityApplication(long id, long userId, long eventId, String status) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(USER_ID, userId);
        values.put(EVENT_ID, eventId);
        values.put(STATUS, status);
        int updateCount = db.update(TABLE_NAME, values, ID + " = ?", ArrayUtils.toArray(String.valueOf(id)));
        // An insert whose event and user already exist under another _id is ignored by the table's
        // unique constraint.
        return updateCount == 0 ? db.insertOrThrow(TABLE_NAME, null, values) : 0;
    }

    /**
     * Changes only the status; an unknown id updates no row and raises no error.
     */
    public void acceptParticipationRequest(long activityApplicationId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS, STATUS_ACCEPTED);

        db.update(TABLE_NAME, values, ID + " = ? ", ArrayUtils.toArray(String.valueOf(activityApplicationId)));
    }

    public void declineParticipationRequest(long activityApplicationId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS, STATUS_REJECTED);

        db.update(TABLE_NAME, values, ID + " = ? ", ArrayUtils.toArray(String.valueOf(activityApplicationId)));
    }

    /**
     * Cursor with at most one row because _id is the primary key; the caller closes it.
     */
    public Cursor getActivityApplication(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, ID + " = " + id , null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }
}
