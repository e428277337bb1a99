/*
 * Stores event invitations and participation requests, keeping state as the numeric id of an
 * EventStateDatabase.EventState. Rows are matched by three keys: _id, event and user in
 * addInvitation, and event and sender in the accept, decline, delete and getInvitationId methods,
 * so the key a caller picks decides which rows it touches. Writes don't notify; callers call
 * notifyChange so that cursors from getInvitation refresh.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.apache.commons.lang3.ArrayUtils;

public class ActivityInvitationDatabase extends Database {

    /**
     * sender_id may be null; SQLite treats nulls as distinct in UNIQUE, so only rows with the same
     * event and a non-null sender collide, and the later insert is ignored.
     */
    public static String CREATE_TABLE = "CREATE TABLE activity_invitation (" +
        "_id INTEGER PRIMARY KEY, " +
        "event_id INTEGER NOT NULL, " +
        "user_id INTEGER NOT NULL, " +
        "sender_id INTEGER, " +
        "state INTEGER NOT NULL, UNIQUE(event_id, sender_id) ON CONFLICT IGNORE" +
        ");";

    public static final String TABLE_NAME = "activity_invitation";
    public static final String ID = "_id";
    public static final String EVENT_ID = "event_id";
    public static final String SENDER_ID = "sender_id";
    public static final String USER_ID = "user_id";
    public static final String STATE = "state";

    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + TABLE_NAME);


    public ActivityInvitationDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Takes the ids as strings and returns true if at least one row with that event and sender was
     * deleted.
     */
    public boolean deleteInvite(String eventId, String senderId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int result = db.delete(TABLE_NAME, EVENT_ID + " = ? AND " + SENDER_ID + " = ?", new String[]{eventId, senderId});

        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }


    //if an entry for the event and user exists it is updated, otherwise it is newly inserted into the db
    public long addInvitation(long eventId, long userId, EventStateDatabase.EventState state) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EVENT_ID, eventId);
        values.put(USER_ID, userId);
        values.put(STATE, state.getId());

        int updateCount = db.update(TABLE_NAME, values, EVENT_ID + " = ? AND " + USER_ID + " = ?", ArrayUtils.toArray(String.valueOf(eventId), String.valueOf(userId)));
        return updateCount == 0 ? db.insertOrThrow(TABLE_NAME, null, values) : 0;
    }

    /**
     * userId is matched against sender_id, not user_id: the request that user sent for the event
     * is set to PARTICIPATING.
     */
    public void acceptParticipationRequest(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATE, EventStateDatabase.EventState.PARTICIPATING.getId());

        db.update(TABLE_NAME, values, SENDER_ID + " = ? AND " + EVENT_ID + " = ?", ArrayUtils.toArray(String.valueOf(userId), String.valueOf(eventId)));
    }

    /**
     * Matches the same row as acceptParticipationRequest but sets REQUEST_REJECTED.
     */
    public void declineParticipationRequest(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATE, EventStateDatabase.EventState.REQUEST_REJECTED.getId());

        db.update(TABLE_NAME, values, SENDER_ID + " = ? AND " + EVENT_ID + " = ?", ArrayUtils.toArray(String.valueOf(userId), String.valueOf(eventId)));
    }

    /**
     *
     * @param userId
     * @param eventId
     * @return the activity invitation  belonging to the sender userId and eventId or null if no invitation can be found
     */
    public Long getInvitationId(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.query(TABLE_NAME, null, SENDER_ID + " = ? AND " + EVENT_ID + " = ?", ArrayUtils.toArray(String.valueOf(userId), String.valueOf(eventId)), null, null, null);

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


    public void insertOrReplace(long id, Long userId, Long eventId, Long senderId, EventStateDatabase.EventState state) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(EVENT_ID, eventId);
        values.put(USER_ID, userId);
        values.put(SENDER_ID, senderId);
        values.put(STATE, state.getId());
        // REPLACE deletes any row that clashes on _id or on the event and sender pair before
        // inserting, which overrides the table's IGNORE rule, so another invitation with the same
        // event and sender is removed.
        db.replaceOrThrow(TABLE_NAME, null, values);

    }


    /**
     * Updates the entry with the given id or inserts it if it doesn't exist
     */
    public void insertOrUpdate(long id, Long userId, Long eventId, Long senderId, EventStateDatabase.EventState state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(EVENT_ID, eventId);
        values.put(SENDER_ID, senderId);
        values.put(USER_ID, userId);
        values.put(STATE, state.getId());

        int updateCount = db.update(TABLE_NAME, values, ID + " = " + id, null);
        if (updateCount == 0) {
            db.insertOrThrow(TABLE_NAME, null, values);
        }

    }


    /**
     * Cursor with at most one row; the caller closes it.
     */
    public Cursor getInvitation(long invitationId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, ID + " = " + invitationId, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

}
