/*
 * Stores invitations that link a user to an event with a state and an optional sender, using the
 * table defined by CREATE_TABLE and the helper and context held by the Database superclass. Read
 * methods return cursors registered on one shared URI, so their observers reload when
 * notifyChange() signals it. None of the write methods here calls notifyChange(), so callers must
 * call it after writes they want shown. Writes either update first and insert when nothing
 * matched, or replace outright, keyed on the (event, user) pair or on the invitation id.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.apache.commons.lang3.ArrayUtils;

public class InvitationDatabase extends Database {
    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/invitation");

    /**
     * Yields one row per invitation with the invited user's id and username, and callers append
     * their own WHERE clause. The result's _id column is the user's id, not the invitation's.
     * Because this is a LEFT JOIN, an invitation whose user_id has no zenrovia_user row still
     * appears, with both columns null.
     */
    private static final String QUERY_WITH_USERS = "SELECT u._id, u.username " +
            "FROM "+ InvitationDatabase.TABLE_NAME +" " +
            "LEFT JOIN zenrovia_user u ON "+InvitationDatabase.USER_ID+" = u._id";

    public static final String TABLE_NAME = "invitation";
    public static final String ID = "_id";
    public static final String EVENT_ID = "event_id";
    public static final String SENDER_ID = "sender_id";
    public static final String USER_ID = "user_id";
    public static final String STATE = "state";

    /**
     * The unique (event_id, user_id) pair keeps at most one invitation per user per event. An
     * insert that repeats a pair is silently skipped instead of raising, unless the statement
     * names its own conflict action, as replaceOrThrow does.
     */
    public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + EVENT_ID + " INTEGER NOT NULL, "
            + USER_ID + " INTEGER NOT NULL, "
            + SENDER_ID + " INTEGER, "
            + STATE + " INTEGER NOT NULL, "
            + "UNIQUE("+ EVENT_ID + ", " + USER_ID + ") ON CONFLICT IGNORE, "
            + "FOREIGN KEY(" + EVENT_ID + ") REFERENCES event(_id), "
            + "FOREIGN KEY(" + USER_ID + ") REFERENCES zenrovia_user(_id), "
            + "FOREIGN KEY(" + SENDER_ID + ") REFERENCES zenrovia_user(_id), "
            + "FOREIGN KEY(" + STATE + ") REFERENCES event_state(_id) "
            + ");";

    public InvitationDatabase(Context ctx, SQLiteOpenHelper dbHelper) {
        super(ctx, dbHelper);
    }

    public Cursor getInvitedUsers(long eventId) {
        Cursor c = dbHelper.getReadableDatabase().rawQuery(QUERY_WITH_USERS + " WHERE " + EVENT_ID + " = ?",
                ArrayUtils.toArray(String.valueOf(eventId)));
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    public Cursor getParticipatingUsers(long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Binds the PARTICIPATING id first and the event id second, matching the order of the
        // placeholders.
        Cursor c = db.rawQuery(QUERY_WITH_USERS + " WHERE "+ STATE+" = ? AND " +EVENT_ID+" = ?",
                ArrayUtils.toArray(String.valueOf(EventStateDatabase.EventState.PARTICIPATING.getId()), String.valueOf(eventId)));
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    public boolean isParticipating(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the row count matters, so the query selects the constant 1 rather than any column.
        Cursor c = db.query(TABLE_NAME, ArrayUtils.toArray("1"),
                STATE +" = ? AND " + EVENT_ID + " = ? AND " + USER_ID +" = ?",
                ArrayUtils.toArray(String.valueOf(EventStateDatabase.EventState.PARTICIPATING.getId()), String.valueOf(eventId), String.valueOf(userId)),
                null, null, null);

        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }


    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    public boolean deleteInvite(String eventId, String senderId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.delete(TABLE_NAME, EVENT_ID + " = ? AND " + SENDER_ID + " = ?",
                ArrayUtils.toArray(String.valueOf(eventId), String.valueOf(senderId))) > 0;
    }

    /**
     * Sets the state of an existing (event, user) row, leaving its sender_id untouched, or inserts
     * a new row with no sender. It returns 0 after an update and the new _id after an insert. For
     * example, if event 5 already invites user 9, one row is updated and the method returns 0.
     */
    public long addInvitation(long eventId, long userId, EventStateDatabase.EventState state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EVENT_ID, eventId);
        values.put(USER_ID, userId);
        values.put(STATE, state.getId());
        return db.update(TABLE_NAME, values, EVENT_ID+" = ? AND "+USER_ID+" = ?",
                ArrayUtils.toArray(String.valueOf(eventId), String.valueOf(userId))) == 0
                ? db.insertOrThrow(TABLE_NAME, null, values)
                : 0;
    }

    /**
     * Changes only an existing row. If the user has no invitation for the event, nothing is
     * created.
     */
    public void acceptParticipationRequest(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATE, EventStateDatabase.EventState.PARTICIPATING.getId());
        db.update(TABLE_NAME, values, USER_ID+" = ? AND "+EVENT_ID+" = ?",
                ArrayUtils.toArray(String.valueOf(userId), String.valueOf(eventId)));
    }

    public void declineParticipationRequest(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATE, EventStateDatabase.EventState.REQUEST_REJECTED.getId());
        db.update(TABLE_NAME, values, USER_ID+" = ? AND "+EVENT_ID+" = ?",
                ArrayUtils.toArray(String.valueOf(userId), String.valueOf(eventId)));
    }


    public Long getInvitationId(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null,
                USER_ID + " = ? AND " + EVENT_ID + " = ?",
                ArrayUtils.toArray(String.valueOf(userId), String.valueOf(eventId)),
                null, null, null);

        try {
            if (!c.moveToFirst()) {
                return null;
            }

            return c.getLong(c.getColumnIndexOrThrow(ID));
        } finally {
            c.close();
        }
    }

    /**
     * INSERT OR REPLACE deletes any row that clashes on _id or on the (event_id, user_id) pair,
     * then inserts this one. A row with the same pair but a different _id is therefore dropped.
     * The statement's REPLACE overrides the table's ON CONFLICT IGNORE.
     */
    public void insertOrReplace(long invitation_id, Long user_id, Long event_id, Long sender_id, EventStateDatabase.EventState state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, invitation_id);
        values.put(EVENT_ID, event_id);
        values.put(USER_ID, user_id);
        values.put(SENDER_ID, sender_id);
        values.put(STATE, state.getId());
        db.replaceOrThrow(TABLE_NAME, null, values);
    }

    /**
     * Updates the row with this id in place. When no row has that id, it inserts instead. If
     * another row already holds the same (event, user) pair, that insert is skipped without an
     * exception.
     */
    public void insertOrUpdate(long invitation_id, Long user_id, Long event_id, Long sender_id, EventStateDatabase.EventState state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, invitation_id);
        values.put(EVENT_ID, event_id);
        values.put(SENDER_ID, sender_id);
        values.put(USER_ID, user_id);
        values.put(STATE, state.getId());

        int count = db.update(TABLE_NAME, values, ID + " = " + invitation_id, null);

        if (count == 0) {
            db.insertOrThrow(TABLE_NAME, null, values);
        }
    }

    public Cursor getInvitation(long invitationId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, ID+" = " + invitationId, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }
}
