/*
 * Stores contact invitations between a sender id and a receiver id, each with a text state, in one
 * table reached through the shared helper from Database. Some writers key on the receiver/sender
 * pair and others on the invitation _id. The table keeps at most one row per pair. No write here
 * notifies observers, so callers run notifyChange afterwards to make cursors from getInvitation
 * reload.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.apache.commons.lang3.ArrayUtils;

public class ContactInvitationDatabase extends Database {

    /**
     * TABLE_NAME is a compile-time constant, so it is inlined here and the URI ends in
     * "contact_invitation" even though its declaration comes later.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + ContactInvitationDatabase.TABLE_NAME);

    public static final String TABLE_NAME = "contact_invitation";

    public static final String ID = "_id";

    public static final String RECEIVER_ID = "receiver_id";

    public static final String SENDER_ID = "sender_id";

    public static final String STATE = "state";

    public static final String STATUS_ACCEPTED = "accepted";

    public static final String STATUS_PENDING = "pending";

    public static final String STATUS_REJECTED = "rejected";

    /**
     * The UNIQUE pair with ON CONFLICT IGNORE turns a plain insert of an existing receiver/sender
     * pair into a silent no-op instead of an error.
     */
    public static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    RECEIVER_ID + " INTEGER NOT NULL, " +
                    SENDER_ID + " INTEGER NOT NULL, " +
                    STATE + " INTEGER NOT NULL, " +
                    "UNIQUE(" + RECEIVER_ID + ", " + SENDER_ID + ") ON CONFLICT IGNORE);";

    public ContactInvitationDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Deletes by pair and returns true when at least one row went away.
     */
    public boolean deleteInvite(String receiverId, String senderId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.delete(TABLE_NAME, RECEIVER_ID + " = ? AND " + SENDER_ID + " = ?",
                new String[]{String.valueOf(receiverId), String.valueOf(senderId)}) > 0;
    }

    /**
     * Upsert keyed on the receiver/sender pair, and the update also rewrites _id to invitationId.
     * It returns the new row id when it had to insert and 0 when an existing row was updated, so 0
     * here does not mean failure. An invitationId already used by another pair raises a constraint
     * exception from either branch.
     */
    public long addContactRequest(long invitationId, long senderId, long receiverId, String state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, invitationId);
        values.put(RECEIVER_ID, receiverId);
        values.put(SENDER_ID, senderId);
        values.put(STATE, state);
        @SuppressWarnings("unchecked")
        String[] args = ArrayUtils.toArray(String.valueOf(receiverId), String.valueOf(senderId));
        int updatedRows = db.update(TABLE_NAME, values, RECEIVER_ID + " = ? AND " + SENDER_ID + " = ?", args);
        if (updatedRows == 0) {
            return db.insertOrThrow(TABLE_NAME, null, values);
        } else {
            return 0;
        }
    }

    /**
     * Matches on _id; an unknown id updates nothing and raises no error.
     */
    public void acceptContactRequest(long contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(STATE, STATUS_ACCEPTED);

        db.update(TABLE_NAME, values, ID + " = ? ", ArrayUtils.toArray(String.valueOf(contactId)));
    }

    public void declineContactRequest(long contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATE, STATUS_REJECTED);
        db.update(TABLE_NAME, values, ID + " = ? ", ArrayUtils.toArray(String.valueOf(contactId)));
    }

    /**
     * Takes senderId first, then the receiving userId. Returns the _id of the first matching row,
     * or null when there is none; the cursor is closed in both cases.
     */
    public Long getInvitationId(long senderId, long userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, SENDER_ID + " = ? AND " + RECEIVER_ID + " = ?",
                ArrayUtils.toArray(String.valueOf(senderId), String.valueOf(userId)), null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * REPLACE overrides the table's IGNORE rule, so any row sharing this _id or this
     * receiver/sender pair is deleted before the new row is written.
     */
    public void insertOrReplace(long invitationId, long userId, long senderId, String state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, invitationId);
        values.put(RECEIVER_ID, userId);
        values.put(SENDER_ID, senderId);
        values.put(STATE, state);
        db.replaceOrThrow(TABLE_NAME, null, values);
    }

    /**
     * Updates the row with this _id and inserts only when none exists. If the pair is already held
     * under another _id, the IGNORE rule skips the insert and nothing changes.
     */
    public void insertOrUpdate(long invitationId, long userId, long senderId, String state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, invitationId);
        values.put(RECEIVER_ID, userId);
        values.put(SENDER_ID, senderId);
        values.put(STATE, state);
        int updatedRows = db.update(TABLE_NAME, values, ID + " = " + invitationId, null);
        if (updatedRows == 0) {
            db.insertOrThrow(TABLE_NAME, null, values);
        }
    }

    /**
     * The caller owns the returned cursor and must close it; the cursor reloads when notifyChange
     * fires on the same URI.
     */
    public Cursor getInvitation(long invitationId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, ID + " = " + invitationId, null, null, null, null);
        cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return cursor;
    }
}
