/*
 * Keeps category labels per event and reads them back as serializable records. getCategory returns
 * the first row stored for an event, while insertOrUpdate skips the insert only when that exact
 * event and label pair exists, so an event can hold several labels.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

public class AvailabilityCategoryDatabase extends Database {

    public static String CREATE_TABLE = "CREATE TABLE event_category (" +
            "_id INTEGER PRIMARY KEY, " +
            "event_id INTEGER NOT NULL, " +
            "category TEXT NOT NULL " +
            ");";

    public static final String TABLE_NAME = "event_category";

    public static final String ID = "_id";

    public static final String EVENT_ID = "event_id";

    public static final String CATEGORY = "category";

    /**
     * Prefix for a where clause with an event id appended, e.g. "event_id = 42".
     */
    public static final String WHERE_EVENT_ID = EVENT_ID + " = ";


    public AvailabilityCategoryDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    /**
     * The query sets no order, so when an event has several labels, which one comes back is not
     * defined.
     */
    public AvailabilityCategoryRecord getCategory(long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, EVENT_ID + " = ? ", ArrayUtils.toArray(Long.toString(eventId)), null, null, null);

        try {
            if (!cursor.moveToFirst()) {
                return null;
            } else {
                return AvailabilityCategoryRecord.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new row id after an insert and null when the event and label pair already
     * existed; e.g. two calls with "sport" and 5 return an id, then null.
     */
    public Long insertOrUpdate(String categoryLabel, long eventId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put(EVENT_ID, eventId);
        values.put(CATEGORY, categoryLabel);
        int updateCount = db.update(TABLE_NAME, values, EVENT_ID + " = ?  AND " + CATEGORY + " = ? ", ArrayUtils.toArray(Long.toString(eventId), categoryLabel));
        return updateCount == 0 ? db.insertOrThrow(TABLE_NAME, null, values) : null;
    }


    public static class AvailabilityCategoryRecord implements Serializable {

        private long id;

        private long eventID;

        private String categoryLabel;

        /**
         * The cursor must already be on a row; columns are found by name, and a missing column
         * throws.
         */
        public static AvailabilityCategoryRecord fromCursor(Cursor cursor) {
            AvailabilityCategoryRecord category = new AvailabilityCategoryRecord();
            category.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            category.eventID = cursor.getLong(cursor.getColumnIndexOrThrow(EVENT_ID));
            category.categoryLabel = cursor.getString(cursor.getColumnIndexOrThrow(CATEGORY));
            return category;
        }

        public String getCategoryLabel() {
            return categoryLabel;
        }

        /**
         * Sets the label field; the id field is not changed.
         */
        public void setCategoryId(String categoryLabel) {
            this.categoryLabel = categoryLabel;
        }
    }
}
