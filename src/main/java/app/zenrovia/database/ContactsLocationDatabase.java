/*
 * Keeps a local list of contacts' positions, one row per user id, with a distance in kilometres
 * computed at write time from coordinates held in default shared preferences. insertOrUpdate fills
 * the table, and the cursor queries either filter by the stored distance or look up one user.
 * ContactsLocationRecord copies one cursor row into a serializable object. Observing cursors
 * reload only when notifyChange is called on NOTIFICATION_URI.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

public class ContactsLocationDatabase extends Database {

    public static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + ContactsLocationDatabase.TABLE_NAME);

    public static final String TABLE_NAME = "contacts_location";

    public static final String ID = "_id";

    public static final String USER_ID = "user_id";

    public static final String NAME = "user_name";

    public static final String LATITUDE = "latitude";

    public static final String LONGITUDE = "longitude";

    public static final String AVATAR_URL = "avatar_url";

    public static final String DISTANCE = "distance";

    /**
     * avatar_url is declared with no type, so SQLite keeps whatever value type is stored; latitude
     * and longitude stay text and are parsed only when a distance is computed.
     */
    public static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    USER_ID + " INTEGER NOT NULL, " +
                    NAME + " TEXT NOT NULL, " +
                    LATITUDE + " TEXT, " +
                    LONGITUDE + " TEXT, " +
                    AVATAR_URL +
                    ", " + DISTANCE + " INTEGER " + ");";

    public ContactsLocationDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Upsert keyed on user_id rather than _id, so SQLite assigns _id on the first insert. Returns
     * the new row id after an insert and null after an update. The distance is fixed at this
     * moment, and a later change of the stored reference coordinates does not refresh existing
     * rows.
     */
    public Long insertOrUpdate(long userId, String name, String latitude, String longitude, String avatarUrl) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_ID, String.valueOf(userId));
        values.put(NAME, name);
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        values.put(AVATAR_URL, avatarUrl);
        // A null or non-numeric latitude or longitude makes Double.valueOf throw here, before
        // anything is written.
        values.put(DISTANCE, distanceTo(longitude, latitude));
        int updated = db.update(TABLE_NAME, values, USER_ID + " = ? ", ArrayUtils.toArray(Long.toString(userId)));
        if (updated == 0) {
            return db.insertOrThrow(TABLE_NAME, null, values);
        }
        return null;
    }

    /**
     * currentDistance is bound as a string and compared with the stored distance. Rows come back
     * sorted by name, and the caller closes the cursor.
     */
    public Cursor getContactsLocation(String currentDistance) {
        String whereClause = DISTANCE + " <= ? ";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, whereClause, new String[]{currentDistance}, null, null, NAME);
        cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return cursor;
    }

    public Cursor getContactLocation(long userFriendId) {
        String whereClause = USER_ID + " = ? ";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, whereClause, new String[]{String.valueOf(userFriendId)}, null, null, null);
        cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return cursor;
    }

    /**
     * Looks the row up through the singleton factory. When the user has no row, moveToFirst leaves
     * the cursor before the start and reading the columns throws; the cursor is closed either way.
     */
    public static ContactsLocationRecord getContactLocation(Context context, long userId) {
        ContactsLocationDatabase contactDatabase = DatabaseFactory.getContactsLocationDatabase(context);
        Cursor c = contactDatabase.getContactLocation(userId);
        try {
            c.moveToFirst();
            return ContactsLocationRecord.fromCursor(c);
        } finally {
            c.close();
        }
    }

    /**
     * Uses the spherical law of cosines: sin·sin plus cos·cos·cos of the longitude gap gives the
     * cosine of the central angle, and acos gives the angle. Degrees × 60 give nautical miles, ×
     * 1.1515 gives statute miles and × 1609.34 gives metres. Preference values that are absent
     * read as 0. Example with both stored values 0 and a contact at "0", "1": the angle is 1°, 1 ×
     * 60 × 1.1515 × 1609.34 ≈ 111189 m, and 111.189 km formats as "   111".
     */
    private String distanceTo(String lng2, String lat2){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float lat1 = prefs.getFloat("last_known_longitude", 0f);
        float lng1 = prefs.getFloat("last_known_latitude", 0f);
        double theta = Double.valueOf(lng2) - lng1;
        double dist = Math.sin(deg2rad(Double.valueOf(lat2)))
                * Math.sin(deg2rad(lat1))
                + Math.cos(deg2rad(Double.valueOf(lat2)))
                * Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515 * 1609.34;
        // "%6.0f" rounds to whole kilometres and left-pads to width 6 with spaces, so 5.4 becomes
        // "     5".
        return String.format("%6.0f", dist/1000);
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * fromCursor reads the row the cursor currently sits on and neither moves nor closes the
     * cursor.
     */
    public static class ContactsLocationRecord implements Serializable {

        private long id;
        private String userID;
        private String name;
        private String latitude;
        private String longitude;
        private String avatarUrl;
        private String distance;

        public static ContactsLocationRecord fromCursor(Cursor cursor) {
            ContactsLocationRecord contactsLocation = new ContactsLocationRecord();
            contactsLocation.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            contactsLocation.userID = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID));
            contactsLocation.name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
            contactsLocation.latitude = cursor.getString(cursor.getColumnIndexOrThrow(LATITUDE));
            contactsLocation.longitude = cursor.getString(cursor.getColumnIndexOrThrow(LONGITUDE));
            contactsLocation.avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow(AVATAR_URL));
            contactsLocation.distance = cursor.getString(cursor.getColumnIndexOrThrow(DISTANCE));
            return contactsLocation;
        }

        public Long getID() {
            return this.id;
        }

        public void setID(long id) {
            this.id = id;
        }

        public String getUserID() {
            return userID;
        }
        public void setUserID(String userID) {
            this.userID = userID;
        }

        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }

        public String getLatitude() {
            return latitude;
        }
        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }
        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public String getDistance() {
            return distance;
        }
        public void setDistance(String distance) {
            this.distance = distance;
        }
    }
}
