/*
 * Stores and reads user rows in an SQLite table through the helper inherited from Database. Each
 * cursor-returning query registers against NOTIFICATION_URI so that observers of that URI are told
 * when notifyChange fires. The write methods, insertOrUpdate and updateIsContact, never notify on
 * their own, so callers must call notifyChange after writing. Several queries join the user table
 * to group membership, invitation or event participant tables, and all of them select the same
 * eight columns so that UserRecord.fromCursor can read any of them. UserRecord holds one row in
 * memory, and Reader walks a cursor and turns each row into a record.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class UserDatabase extends Database {

	public static final String TABLE_NAME = "zenrovia_user";
	public static final String ID = "_id";
	public static final String JABBER_ID = "jabber_id";
    public static final String USERNAME = "username";
    public static final String GENDER = "gender";
    public static final String AGE = "age";
    public static final String BIRTHDAY = "birthday";
    public static final String AVATAR_URL = "avatar_url";
    public static final String RELIABILITY = "reliability";
    /**
     * Kept private, so the flag is written only by updateIsContact and read only by getMyContacts
     * and hasContacts.
     */
    private static final String IS_CONTACT = "is_contact";

    private static final String WHERE_ID = ID + " = ?";
    /**
     * Only _id is qualified with the u alias, because the joins select from two tables. DISTINCT
     * applies to the whole selected row, so a user linked by several join rows comes back once.
     */
    private static final String PROJECTION =
    		"DISTINCT(u." + ID +
    		"), " + USERNAME + ", " + JABBER_ID + ", " + GENDER + ", " + AVATAR_URL + ", " + RELIABILITY + ", " + BIRTHDAY + ", " +  AGE;

    /**
     * This URI is only a key for change notifications; it does not address a content provider
     * query.
     */
    public static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + TABLE_NAME);
    /**
     * Holds the same columns in the same order as PROJECTION, but as an array for
     * SQLiteQueryBuilder and without DISTINCT.
     */
    private static final String[] PROJECTION_NEW = ArrayUtils.toArray(ID, USERNAME, JABBER_ID, GENDER, AVATAR_URL, RELIABILITY, BIRTHDAY, AGE);

    /**
     * Reliability defaults to -1 and gender to 'Not Visible' when an insert omits them, and
     * is_contact starts at 0. Because _id is INTEGER PRIMARY KEY, the id supplied by
     * insertOrUpdate becomes the rowid.
     */
    public static String CREATE_TABLE =
    	"CREATE TABLE " + TABLE_NAME + " (" +
    	ID + " INTEGER PRIMARY KEY, " +
    	USERNAME + " TEXT NOT NULL," +
        AVATAR_URL + " TEXT," +
        AGE + " INTEGER," +
        RELIABILITY + " REAL NOT NULL DEFAULT -1," +
        GENDER + " TEXT NOT NULL DEFAULT 'Not Visible'," +
        BIRTHDAY + " INTEGER," +
        IS_CONTACT + " INTEGER NOT NULL DEFAULT 0," +
        JABBER_ID + " TEXT);";

	public UserDatabase(Context context, SQLiteOpenHelper dbHelper) {
		super(context, dbHelper);
    }

	/**
	 * Returns every row, unsorted. The caller owns the returned cursor and must close it, as with
	 * every cursor this class returns.
	 */
	public Cursor getUsers() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return cursor;
	}

    /**
     * The ids are joined into the IN list as decimal text, so [3, 7] becomes "_id IN (3, 7)". Rows
     * are sorted by username with case-sensitive ordering.
     */
    public Cursor getUsersById(List<Long> ids) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ID + " IN (" + TextUtils.join(", ", ids) + ")", null,
				                        null, null, USERNAME);

		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
    }

	/**
	 * Returns the members of one group through groups_users, sorted case-insensitively by
	 * LOWER(username).
	 */
	public Cursor getUsersForGroup(long groupId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT " + PROJECTION +
				                            " from " + TABLE_NAME + " u JOIN groups_users g " +
				                            "on g.user_id = u." + ID + " " +
				                            "WHERE group_id = ? " +
				                            " ORDER BY LOWER(u." + USERNAME + ")"
								, new String[] { String.valueOf(groupId) });

		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	/**
	 * Works as an upsert keyed by the record id: it updates first and inserts only when no row
	 * matched. It returns the record id in both cases, because the inserted rowid equals the _id
	 * put into the values. insertOrThrow throws on failure, for example when a null name breaks
	 * NOT NULL.
	 */
	public long insertOrUpdate(UserRecord userRecord) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The id is lower-cased here because getUserByJabberId matches with exact equality, so
		// callers must look it up in lower case too.
		String jabberId = userRecord.getJabberId() != null ? userRecord.getJabberId().toLowerCase() : null;

        ContentValues values = new ContentValues();
		values.put(ID, userRecord.getId());
        values.put(USERNAME, userRecord.getName());
        values.put(JABBER_ID, jabberId);
        values.put(AGE, userRecord.getAge());
        values.put(BIRTHDAY, userRecord.getBirthday());
        // Omitted when null, so an update keeps the stored value and an insert gets the default.
        if (userRecord.getReliability() != null) {
            values.put(RELIABILITY, userRecord.getReliability());
        }
        values.put(AVATAR_URL, userRecord.getAvatarUrl());
        // The schema default applies only to inserts, so this substitution also stops an update
        // from writing null into the NOT NULL column.
        values.put(GENDER, userRecord.getGender() == null ? "Not Visible" : userRecord.getGender());

		// The update returns the number of changed rows, and 0 means no row has this id yet.
		int rows = db.update(TABLE_NAME, values, WHERE_ID, ArrayUtils.toArray(String.valueOf(userRecord.getId())));
		if (rows == 0) {
			return db.insertOrThrow(TABLE_NAME, null, values);
		} else {
			return userRecord.getId();
		}
	}

    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Sets the flag on the given ids only and never clears it on other rows, so flags build up
     * over calls. An empty list does nothing. Any exception is printed and swallowed, so the
     * caller gets no signal that the update failed.
     */
    public void updateIsContact(List<String> userIds) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			if (userIds.size() > 0) {
				ContentValues values = new ContentValues();
				values.put(IS_CONTACT, "1");
				db.update(TABLE_NAME, values, ID + " IN (" + TextUtils.join(", ", userIds) + ")", null);
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
    }

    /**
     * Returns at most one row, because _id is the primary key.
     */
    public Cursor getUser(long userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor r = db.query(TABLE_NAME, null, WHERE_ID, new String[]{String.valueOf(userId)}, null, null, null);
        r.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return r;
    }

	/**
	 * Returns users holding a pending request invitation for the event. The state id is written
	 * into the SQL as a literal while the event id is bound, and the rows are not ordered.
	 */
	public Cursor getRequestingUsersForEvent(Long eventId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + PROJECTION +
						" from " + TABLE_NAME + " u JOIN invitation s " +
						"ON u." + ID + " = s.user_id " +
						"WHERE s.event_id = ?" +
						" AND s.state = " +
						EventStateDatabase.EventState.REQUEST_PENDING .getId()
				, new String[] { String.valueOf(eventId) });

		c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return c;

	}

	/**
	 * Returns event participants, sorted case-insensitively by username.
	 */
	public Cursor getParticipatingUsersForEvent(long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + PROJECTION +
						" from " + TABLE_NAME + " u JOIN event_participants s " +
						"ON u." + ID + " = s.participant_id " +
						"WHERE s.event_id = ? " +
                                    " ORDER BY LOWER(u." + USERNAME + ")"
						, new String[] { String.valueOf(id) });

		c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return c;
	}

	/**
	 * Returns every user that appears in at least one groups_users row, whatever the group, except
	 * ownId. Unlike the filtered overload, this one sorts by username with case-sensitive
	 * ordering.
	 */
	public Cursor getContacts(long ownId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT(" + "u." + ID + "), " +
						USERNAME + ", " + JABBER_ID + ", " + GENDER + ", " + AVATAR_URL + ", " + RELIABILITY + ", " + BIRTHDAY + ", " +  AGE +
								" FROM " + TABLE_NAME + " u " +
								"INNER JOIN groups_users g " +
		        						"ON u." + ID + " = g.user_id" +
		        			" WHERE u." + ID + " != ?" +
				" ORDER BY " + USERNAME,
				ArrayUtils.toArray(String.valueOf(ownId)));

		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
    }

	public Cursor getContacts(long ownId, String filter) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// the filter is bound as an argument instead of being written into the SQL
		String[] args = TextUtils.isEmpty(filter)
				? ArrayUtils.toArray(String.valueOf(ownId))
				: ArrayUtils.toArray(String.valueOf(ownId), "%" + filter + "%");
		Cursor cursor = db.rawQuery("SELECT DISTINCT(" + "u." + ID + "), " +
						USERNAME + ", " + JABBER_ID + ", " + GENDER + ", " + AVATAR_URL + ", " + RELIABILITY + ", " + BIRTHDAY + ", " +  AGE +
						" FROM " + TABLE_NAME + " u " +
						"INNER JOIN groups_users g " +
						"ON u." + ID + " = g.user_id" +
						" WHERE u." + ID + " != ?" +
						(TextUtils.isEmpty(filter) ? "" : " AND u." + USERNAME + " LIKE ?") +
				        " ORDER BY LOWER(" + USERNAME + ")",
				args);

		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	/**
	 * Returns rows flagged by updateIsContact, excluding ownId, sorted case-insensitively.
	 */
	public Cursor getMyContacts(long ownId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(TABLE_NAME + " u ");
        Cursor cursor = query.query(db, PROJECTION_NEW, IS_CONTACT + " = '1' AND " + ID + " != ?",
				ArrayUtils.toArray(String.valueOf(ownId)), null, null, "LOWER(" + USERNAME + ")");
		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	public Cursor getMyContacts(long ownId, String filter) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(TABLE_NAME + " u ");
        // The pattern goes into the builder's where text as an escaped string literal, which the
        // builder then combines with the selection passed to query.
        if (!TextUtils.isEmpty(filter)) {
        	query.appendWhere(USERNAME + " LIKE ");
        	query.appendWhereEscapeString("%" + filter + "%");
        }
        Cursor cursor = query.query(db, PROJECTION_NEW, IS_CONTACT + " = '1' AND " + ID + " != ?", ArrayUtils.toArray(String.valueOf(ownId)),
				null, null, "LOWER(" + USERNAME + ")");
		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;		
	}

    /**
     * Opens the shared instance from DatabaseFactory and reads one user. When no row exists,
     * moveToFirst fails and reading the row throws; the exception is caught, printed and null is
     * returned. The cursor is closed on every path.
     */
    public static UserRecord getUser(Context context, long userId) {
	    UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
	    Cursor c = userDatabase.getUser(userId);
	    try {
		    c.moveToFirst();
		    return UserRecord.fromCursor(c);
	    } catch (Exception e) {
		    e.printStackTrace();
	    } finally {
		    c.close();
	    }
	    return null;
	}

	/**
	 * Matching is exact and case-sensitive, and stored ids are lower case.
	 */
	public Cursor getUserByJabberId(String jabberId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, JABBER_ID + " = ?",
				                        ArrayUtils.toArray(jabberId), null, null, null);

		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	/**
	 * Closes the cursor before returning, unlike the cursor-returning queries.
	 */
	public boolean userExists(long userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, WHERE_ID, ArrayUtils.toArray(String.valueOf(userId)), null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Counts flagged rows of every user, including the owner's own row, which getMyContacts
	 * excludes.
	 */
	public boolean hasContacts() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, IS_CONTACT + " = 1", null, null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * getNext moves forward one row and returns null once past the last row, so callers loop until
	 * it returns null.
	 */
	public static class Reader extends CursorReader<UserRecord> {
        public Reader(Cursor cursor) {
            super(cursor);
        }

        @Override
        public UserRecord getNext() {
            if (!cursor.moveToNext()) return null;
	        return UserRecord.fromCursor(cursor);
        }
    }

    /**
     * Longitude and latitude are set only by the ten-argument constructor, have no getters, and
     * are not stored in the table.
     */
    public static class UserRecord implements Serializable {
		private long id;
        private String name;
		private String jabberId;
        private String gender;
        private String avatarUrl;
        private Integer age;
        private Long birthday;
        private Double reliability;
        private Double longitude;
        private Double latitude;

        public UserRecord(long id, String name, String jabberId) {
            this.id = id;
	        this.name = name;
	        this.jabberId = jabberId;
        }

        /**
         * Leaves birthday and reliability null, and a null reliability makes insertOrUpdate keep
         * the stored value.
         */
        public UserRecord(long id, String name, String jabberId, String gender, String avatarUrl, Integer age) {
            this.id = id;
			this.name = name;
			this.jabberId = jabberId;
            this.gender = gender;
            this.avatarUrl = avatarUrl;
            this.age = age;
        }

		public UserRecord(long id, String name, String jabberId, String gender, String avatarUrl, Integer age, Long birthday) {
			this(id, name, jabberId, gender, avatarUrl, age);
			this.birthday = birthday;
		}

		public UserRecord(long id, String name, String jabberId, String gender, String avatarUrl, Integer age, Long birthday, Double reliability) {
			this(id, name, jabberId, gender, avatarUrl, age, birthday);
			this.reliability = reliability;
		}

		/**
		 * Chains to the seven-argument constructor and then sets reliability itself, together with
		 * the location fields.
		 */
		public UserRecord(long id, String name, String jabberId, String gender, String avatarUrl, Integer age, Long birthday, Double reliability, Double longitude, Double latitude) {
			this(id, name, jabberId,  gender, avatarUrl, age, birthday);
			this.reliability = reliability;
			this.longitude = longitude;
			this.latitude = latitude;
		}

		public Double getReliability() {
			return reliability;
		}

		public void setReliability(Double reliability) {
			this.reliability = reliability;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}


		public String getJabberId() {
			return jabberId;
		}

		public void setJabberId(String jabberId) {
			this.jabberId = jabberId;
		}

		public String getGender() {
			return gender;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}

		public Integer getAge() {
			return age;
		}

		public void setAge(Integer age) {
			this.age = age;
		}

		public Long getBirthday() {
			return birthday;
		}

		public void setBirthday(Long birthday) {
			this.birthday = birthday;
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}

		public void setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}

		/**
		 * Reads the current row by column name, so any cursor that has these eight columns works,
		 * in any order. A missing column throws IllegalArgumentException, and the caller must
		 * position the cursor on a row first.
		 */
		public static UserRecord fromCursor(Cursor cursor) {
			UserRecord userRecord = new UserRecord(
					cursor.getLong(cursor.getColumnIndexOrThrow(ID)),
					cursor.getString(cursor.getColumnIndexOrThrow(USERNAME)),
					cursor.getString(cursor.getColumnIndexOrThrow(JABBER_ID)),
					cursor.getString(cursor.getColumnIndexOrThrow(GENDER)),
					cursor.getString(cursor.getColumnIndexOrThrow(AVATAR_URL)),
					cursor.getInt(cursor.getColumnIndexOrThrow(AGE)),
					cursor.getLong(cursor.getColumnIndexOrThrow(BIRTHDAY)),
					cursor.getDouble(cursor.getColumnIndexOrThrow(RELIABILITY))
			);
			return userRecord;
		}
	}
}
