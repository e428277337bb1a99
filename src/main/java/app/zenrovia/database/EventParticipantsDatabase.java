/*
 * Records which participant ids belong to which event ids, one row per pair, with an existence
 * check and an insert for pairs not yet stored; observers reload only after notifyChange.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.apache.commons.lang3.ArrayUtils;

public class EventParticipantsDatabase extends Database {

    public static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + EventParticipantsDatabase.TABLE_NAME);

    public static final String TABLE_NAME = "event_participants";

    public static final String ID = "_id";

    public static final String EVENT_ID = "event_id";

    public static final String PARTICIPANT_ID = "participant_id";

    /**
     * A prefix for building an inline condition such as "event_id = 42" by appending an id.
     */
    public static final String WHERE_EVENT_ID = EVENT_ID + " = ";

    /**
     * ON CONFLICT IGNORE turns a second insert of the same event/participant pair into a silent
     * no-op.
     */
    public static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    EVENT_ID + " INTEGER NOT NULL, " +
                    PARTICIPANT_ID + " INTEGER NOT NULL, " +
                    "UNIQUE(" + EVENT_ID + ", " + PARTICIPANT_ID + ") ON CONFLICT IGNORE);";

    public EventParticipantsDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Takes userId first, then eventId. Returns true when at least one row matches, and the cursor
     * is always closed.
     */
    public boolean participantExists(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, PARTICIPANT_ID + " = ?  AND " + EVENT_ID + " = ? ",
                ArrayUtils.toArray(Long.toString(userId), Long.toString(eventId)), null, null, null);
        try {
            return (cursor.getCount() > 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The update writes back the same two values it matched on, so an existing pair stays
     * unchanged and null is returned. Only a missing pair is inserted, and its new row id is
     * returned.
     */
    public Long insertOrUpdate(long userId, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(EVENT_ID, eventId);
        values.put(PARTICIPANT_ID, userId);
        int updated = db.update(TABLE_NAME, values, EVENT_ID + " = ?  AND " + PARTICIPANT_ID + " = ? ", ArrayUtils.toArray(Long.toString(eventId), Long.toString(userId)));
        if (updated == 0) {
            return db.insertOrThrow(TABLE_NAME, null, values);
        }
        return null;
    }
}
