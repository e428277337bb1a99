/*
 * Keeps the user's favourite places in one SQLite table of label, latitude and longitude, using
 * the context and helper passed to the superclass. Queries tag their cursor with a content URI,
 * and notifyChange fires that URI so those cursors learn of edits; inserts notify by themselves,
 * while deletes leave it to the caller. FavoriteLocationRecord copies one row out of such a
 * cursor.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Stores the places the user saved as favourites, each with a label and its coordinates.
 */
public class FavoriteLocationDatabase extends Database {
    /**
     * No provider answers this address; it only serves as a key shared by setNotificationUri and
     * notifyChange, so a query's cursor hears this table's changes.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + FavoriteLocationDatabase.TABLE_NAME);

    public static final String TABLE_NAME = "favorite_location";
    /**
     * The name _id is the one CursorAdapter requires, and INTEGER PRIMARY KEY makes it the table's
     * rowid.
     */
    public static final String ID = "_id";
    public static final String LABEL = "label";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    /**
     * Every column except the id is NOT NULL, so inserting a null label fails.
     */
    public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + LABEL + " TEXT NOT NULL, "
            + LATITUDE + " REAL NOT NULL, "
            + LONGITUDE + " REAL NOT NULL);";

    public FavoriteLocationDatabase(Context ctx, SQLiteOpenHelper dbHelper) {
        super(ctx, dbHelper);
    }

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * All favourites ordered by label. The cursor is reloaded by loaders on notifyChange.
     */
    public Cursor getFavoriteLocations() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Null columns select all of them; the default binary collation sorts by character code,
        // so "Zoo" comes before "art".
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, LABEL);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * Inserts a favourite and notifies, so open lists show it. Returns the new row id.
     */
    public long insertFavoriteLocation(String label, double latitude, double longitude) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LABEL, label);
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        // insertOrThrow throws instead of returning -1, so notifyChange runs only after a row was
        // actually added.
        long row = db.insertOrThrow(TABLE_NAME, null, values);
        notifyChange();
        return row;
    }

    /**
     * Deletes the favourite with this id without notifying; the caller calls notifyChange when
     * its list may refresh. Returns true when a row was deleted.
     */
    public boolean removeFavoriteLocation(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is passed as a bound argument; delete returns the number of rows removed, which
        // is zero for an unknown id.
        return db.delete(TABLE_NAME, ID + " = ?", ArrayUtils.toArray(String.valueOf(id))) > 0;
    }

    public static class FavoriteLocationRecord implements Serializable {
        private long id;
        private String label;
        private double latitude;
        private double longitude;

        /**
         * Columns are read by name, so the cursor must contain all four, as the full query in
         * getFavoriteLocations does; the cursor's position is not moved.
         */
        public static FavoriteLocationRecord fromCursor(Cursor cursor) {
            FavoriteLocationRecord location = new FavoriteLocationRecord();
            location.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            location.label = cursor.getString(cursor.getColumnIndexOrThrow(LABEL));
            location.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE));
            location.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE));
            return location;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
