/*
 * Stores ratings keyed by a caller-supplied id, with user, event, rating, room and creation time
 * all held as text. addRatingsRow inserts only new ids and then signals the URI that the query
 * cursors watch, so their observers reload. RatingsRecord copies a cursor's current row into a
 * serializable value, and Reader walks a cursor one record per call until it returns null.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.Serializable;

public class RatingsDatabase extends Database {
    /**
     * TABLE_NAME is a compile-time constant, so this forward reference already sees the table
     * name. A non-constant TABLE_NAME would still be null at this point.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + RatingsDatabase.TABLE_NAME);

    public static final String TABLE_NAME = "ratings";
    public static final String ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String EVENT_ID = "event_id";
    public static final String RATING = "rating";
    public static final String ROOM = "room";
    public static final String CREATED_AT = "created_at";

    public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + USER_ID + " TEXT NOT NULL, "
            + EVENT_ID + " TEXT NOT NULL, "
            + RATING + " TEXT NOT NULL, "
            + CREATED_AT + " TEXT NOT NULL, "
            + ROOM + " TEXT); ";

    public RatingsDatabase(Context ctx, SQLiteOpenHelper dbHelper) {
        super(ctx, dbHelper);
    }

    /**
     * Returns -1 when rating_id already exists, leaving that row unchanged, and otherwise the new
     * row id. rating_id goes into the INTEGER PRIMARY KEY, so it must be an integer string. SQLite
     * rejects other text there, and insertOrThrow raises the error.
     */
    public long addRatingsRow(String rating_id, String user_id, String event_id, String rating, String room, String created_at) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, ID+" = ?", new String[]{String.valueOf(rating_id)}, null, null, null);
        int count = c.getCount();
        c.close();

        if (count != 0){
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put(ID, rating_id);
        values.put(USER_ID, user_id);
        values.put(EVENT_ID, event_id);
        values.put(RATING, rating);
        values.put(ROOM, room);
        values.put(CREATED_AT, created_at);

        long row = db.insertOrThrow(TABLE_NAME, null, values);
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);

        return row;
    }

    public Cursor getRatingByRoom(String room) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, ROOM+" = ?", new String[]{String.valueOf(room)}, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    public Cursor getLastRatingByRoom(String room) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // CREATED_AT is TEXT, so this is a string sort: for example "9" sorts above "10". The
        // newest row comes first only when created_at values are fixed-width with the largest unit
        // first.
        Cursor c = db.query(TABLE_NAME, null, ROOM+" = ?", new String[]{String.valueOf(room)}, null, null, CREATED_AT + " DESC", "1");
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    public Cursor getAllRatings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    public Cursor getByDistinctRooms() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // GROUP BY gives one row per room, and null rooms form one group. The other columns come
        // from whichever row of each group SQLite picks.
        Cursor cursor = db.query(true, TABLE_NAME, null, null, null, ROOM, null, null, null);
        cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return cursor;
    }

    public static class RatingsRecord implements Serializable {
        private String id;
        private String user_id;
        private String event_id;
        private String rating;
        private String room;
        private String created_at;

        /**
         * The caller must have moved the cursor onto a row. getColumnIndexOrThrow throws
         * IllegalArgumentException if any of the six columns is missing.
         */
        public static RatingsRecord fromCursor(Cursor cursor) {
            RatingsRecord rating = new RatingsRecord();

            rating.id = cursor.getString(cursor.getColumnIndexOrThrow(ID));
            rating.user_id = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID));
            rating.event_id = cursor.getString(cursor.getColumnIndexOrThrow(EVENT_ID));
            rating.rating = cursor.getString(cursor.getColumnIndexOrThrow(RATING));
            rating.room = cursor.getString(cursor.getColumnIndexOrThrow(ROOM));
            rating.created_at = cursor.getString(cursor.getColumnIndexOrThrow(CREATED_AT));

            return rating;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUserId() {
            return user_id;
        }

        public void setUserId(String user_id) {
            this.user_id = user_id;
        }

        public String getEventId() {
            return event_id;
        }

        public void setEventId(String event_id) {
            this.event_id = event_id;
        }

        public String getRating() {
            return this.rating;
        }

        public void setRating(String rating) {
            this.rating = rating;
        }

        public String getRoom() { return this.room; }

        public void setRoom(String room) {
            this.room = room;
        }

        public String getCreatedAt() {
            return this.created_at;
        }

        public void setCreatedAt(String created_at) {
            this.created_at = created_at;
        }
    }

    public static class Reader extends CursorReader<RatingsRecord> {
        public Reader(Cursor cursor) {
            super(cursor);
        }

        @Override
        public RatingsRecord getNext() {
            // Advances before reading, so a fresh cursor, which sits before its first row, yields
            // that first row on the first call.
            return cursor.moveToNext() ? RatingsRecord.fromCursor(cursor) : null;
        }
    }
}
