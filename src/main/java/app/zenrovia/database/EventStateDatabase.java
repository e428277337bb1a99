/*
 * Keeps a fixed lookup table of event states whose row ids match the numeric ids of the EventState
 * constants, and turns stored ids back into constants. After CREATE_TABLE has run,
 * insertPredefinedEventStates seeds the table with one row per constant. Reader walks a cursor
 * from getEventStates and maps each _id through forId.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class EventStateDatabase extends Database {

    public static final String TABLE_NAME = "event_state";
    public static final String ID = BaseColumns._ID;
    public static final String NAME = "name";

    public static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " (" + ID             + " INTEGER PRIMARY KEY, "
                    + NAME          + " TEXT NOT NULL"
                    + ");";

    public EventStateDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    /**
     * Each constant's id is the _id of its seeded row, so changing an id breaks the match with
     * rows already stored.
     */
    public enum EventState {
        NONE(0),
        INVITED(1),
        REQUEST_PENDING(2),
        PARTICIPATING(3),
        REQUEST_REJECTED(4);

        private long id;

        EventState(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        /**
         * Scans all constants, so forId(3) gives PARTICIPATING; an id with no constant, such as 5,
         * throws instead of returning null.
         */
        public static EventState forId(long id) {
            for (EventState state : EventState.values()) {
                if(state.id == id) { return state; }
            }
            throw new IllegalArgumentException("No such event state");
        }
    }

    public static class Reader extends CursorReader<EventState> {

        public Reader(Cursor cursor) {
            super(cursor);
        }

        @Override
        public EventState getNext() {
            if(!cursor.moveToNext()) { return null; }
            // Only the _id column is read; the stored name text plays no part in the mapping.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            return EventState.forId(id);
        }

    }

    /**
     * Each row goes in with insertOrThrow, so running this a second time on the same table throws
     * on the duplicate primary key.
     */
    public static void insertPredefinedEventStates(SQLiteDatabase db) {
        for(EventState state : EventState.values()) {
            ContentValues values = new ContentValues();
            values.put(ID, state.getId());
            values.put(NAME, state.name());
            db.insertOrThrow(TABLE_NAME, null, values);
        }
    }

    public Cursor getEventStates() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(TABLE_NAME, null, null, null, null, null, null);
    }

}
