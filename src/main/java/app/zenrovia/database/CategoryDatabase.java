/*
 * Keeps a fixed catalogue of categories in a SQLite table, each row with a type and two 0/1 flags:
 * whether the user picked it as an interest and whether it is marked available.
 * insertPredefinedCategories seeds the rows with fixed ids and localized text. The query methods
 * return cursors registered on one notification URI. The write methods never fire that URI
 * themselves, so callers run notifyChanged after a write to refresh watching cursors. Every write
 * here sets availability only on interest rows, and every write that clears interest also clears
 * availability, which keeps the CategoryRecord constructor check from failing on rows this class
 * wrote.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.zenrovia.R;

import org.apache.commons.lang3.ArrayUtils;

public class CategoryDatabase extends Database {

	/**
	 * Every cursor returned below is registered on this URI, and notifyChanged fires it.
	 */
	private static final Uri NOTIFICATION_URI = Uri.parse("content://db/category");

	public static final String TABLE_NAME      = "category";
	public static final String ID              = "_id";
	public static final String NAME            = "category_name";
	public static final String TYPE            = "type";
	public static final String IS_INTEREST     = "is_interest";
	public static final String IS_AVAILABLE    = "is_available";

	/**
	 * Both flags default to 0, so rows from insertCategory, which never sets IS_AVAILABLE, start
	 * out unavailable.
	 */
	public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
			ID + " INTEGER PRIMARY KEY, " +
			NAME + " TEXT NOT NULL, " +
			TYPE + " TEXT NOT NULL, " +
			IS_INTEREST + " INTEGER NOT NULL DEFAULT 0, " +
			IS_AVAILABLE + " INTEGER NOT NULL DEFAULT 0);";

	/**
	 * In-memory copy of one row; its setters change only this object, never the table.
	 */
	public static class CategoryRecord {
		private long id;
		private String label;
		private String type;
		private boolean isInterest;
		private boolean isAvailableFor;

		/**
		 * Reads the cursor's current row, so the caller must position the cursor first.
		 * getColumnIndexOrThrow throws if a column is absent, so the query must select all five
		 * columns; the null projections used in this class do. A flag is true only when the stored
		 * value is exactly 1.
		 */
		public static CategoryRecord fromCursor(Cursor cursor) {
			return new CategoryRecord(cursor.getLong(cursor.getColumnIndexOrThrow(CategoryDatabase.ID)),
									  cursor.getString(cursor.getColumnIndexOrThrow(CategoryDatabase.NAME)),
									  cursor.getString(cursor.getColumnIndexOrThrow(CategoryDatabase.TYPE)),
									  cursor.getInt(cursor.getColumnIndexOrThrow(CategoryDatabase.IS_INTEREST)) == 1,
									  cursor.getInt(cursor.getColumnIndexOrThrow(CategoryDatabase.IS_AVAILABLE)) == 1);
		}

		public CategoryRecord(long id, String label, String type, boolean isInterest,
				boolean isAvailableFor) {
			super();
			this.id = id;
			this.label = label;
			this.type = type;
			this.isInterest = isInterest;
			this.isAvailableFor = isAvailableFor;
			// The check runs after the fields are assigned. For example, isInterest false with
			// isAvailableFor true throws, while any other combination passes.
			if (isAvailableFor && !isInterest) {
				throw new IllegalArgumentException("isAvailableFor cannot be set for a category that is not an interest.");
			}
		}

		/**
		 * @return the id
		 */
		public long getId() {
			return id;
		}

		/**
		 * @param id the id to set
		 */
		public void setId(long id) {
			this.id = id;
		}

		/**
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * @param label the label to set
		 */
		public void setLabel(String label) {
			this.label = label;
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * @return the isInterest
		 */
		public boolean isInterest() {
			return isInterest;
		}

		/**
		 * @param isInterest the isInterest to set
		 */
		public void setInterest(boolean isInterest) {
			this.isInterest = isInterest;
		}

		/**
		 * @return the isAvailableFor
		 */
		public boolean isAvailableFor() {
			return isAvailableFor;
		}

		/**
		 * @param isAvailableFor the isAvailableFor to set
		 */
		public void setAvailableFor(boolean isAvailableFor) {
			this.isAvailableFor = isAvailableFor;
		}
	}

	/**
	 * insertOrThrow raises an SQLException on a repeated _id instead of returning -1, so a second
	 * seeding of the same id fails loudly.
	 */
	private static void insertCategory(SQLiteDatabase db, long id, String name, String type, boolean is_interest) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ID, id);
		contentValues.put(CategoryDatabase.NAME, name);
		contentValues.put(CategoryDatabase.TYPE, type);
		contentValues.put(CategoryDatabase.IS_INTEREST, is_interest);
		db.insertOrThrow(TABLE_NAME, null, contentValues);
	}

	/**
	 * Seeds 39 rows with fixed ids rather than generated ones: 28 of the sports type and 11 of the
	 * social activities type. Ids 24 to 26 and 30 to 35 are not used. Names and types are resolved
	 * from resources in the locale active at that moment, so the stored text stays in that
	 * language. Every seeded row is an interest and starts unavailable. Running it on a table that
	 * already holds these ids throws at the first duplicate.
	 */
	public static void insertPredefinedCategories(SQLiteDatabase db, Context context)
	{
		insertCategory(db, 1, context.getResources().getString(R.string.categories_squash), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 2, context.getResources().getString(R.string.categories_tennis), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 3, context.getResources().getString(R.string.categories_foosball), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 4, context.getResources().getString(R.string.categories_jogging), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 5, context.getResources().getString(R.string.categories_gym), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 6, context.getResources().getString(R.string.categories_soccer), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 7, context.getResources().getString(R.string.categories_rugby), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 8, context.getResources().getString(R.string.categories_volleyball), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 9, context.getResources().getString(R.string.categories_basketball), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 10, context.getResources().getString(R.string.categories_bowling), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 11, context.getResources().getString(R.string.categories_paintball), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 12, context.getResources().getString(R.string.categories_pool), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 13, context.getResources().getString(R.string.categories_cards), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 14, context.getResources().getString(R.string.categories_sparring), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 15, context.getResources().getString(R.string.categories_golf), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 16, context.getResources().getString(R.string.categories_swimming), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 17, context.getResources().getString(R.string.categories_dancing), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 18, context.getResources().getString(R.string.categories_cycling), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 19, context.getResources().getString(R.string.categories_roller), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 20, context.getResources().getString(R.string.categories_beach_volley), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 21, context.getResources().getString(R.string.categories_beach_soccer), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 22, context.getResources().getString(R.string.categories_indoor_soccer), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 36, context.getResources().getString(R.string.categories_badminton), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 37, context.getResources().getString(R.string.categories_hiking), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 38, context.getResources().getString(R.string.categories_kite_surf), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 39, context.getResources().getString(R.string.categories_ping_pong), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 40, context.getResources().getString(R.string.categories_windsurf), context.getResources().getString(R.string.categories_sports), true);
		insertCategory(db, 41, context.getResources().getString(R.string.categories_other_sports), context.getResources().getString(R.string.categories_sports), true);

		// Social activities group. Its remaining ids (23 and 27 to 29) are inserted below, after
		// 42 to 48. Insertion order has no effect on the query results, because each listing query
		// sorts.
		insertCategory(db, 42, context.getResources().getString(R.string.categories_cinema), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 43, context.getResources().getString(R.string.categories_meal), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 44, context.getResources().getString(R.string.categories_meeting), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 45, context.getResources().getString(R.string.categories_museum), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 46, context.getResources().getString(R.string.categories_shopping), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 47, context.getResources().getString(R.string.categories_theatre), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 48, context.getResources().getString(R.string.categories_other_social_activities), context.getResources().getString(R.string.categories_social_activities), true);

		insertCategory(db, 23, context.getResources().getString(R.string.categories_drinks), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 27, context.getResources().getString(R.string.categories_coffee_chat), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 28, context.getResources().getString(R.string.categories_party), context.getResources().getString(R.string.categories_social_activities), true);
		insertCategory(db, 29, context.getResources().getString(R.string.categories_case_interview), context.getResources().getString(R.string.categories_social_activities), true);
	}

	public CategoryDatabase(Context context, SQLiteOpenHelper dbHelper) {
		super(context, dbHelper);
	}

	/**
	 * Sorts by type descending, then by name. Both are localized strings, so which group comes
	 * first depends on the language used at seeding. The caller owns and must close the cursor.
	 */
	public Cursor getCategories() {
		SQLiteDatabase database = this.dbHelper.getReadableDatabase();
		Cursor cursor = database.query(TABLE_NAME,
									   null, null, null, null, null, "type DESC, "+NAME+" ASC");
		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	private static final String WHERE_AVAILABLE     = IS_AVAILABLE + "= 1";

	/**
	 * Sorted only by type, so the order of rows within one type is left to SQLite.
	 */
	public Cursor getAvailableCategories() {
		SQLiteDatabase database = this.dbHelper.getReadableDatabase();
		Cursor cursor = database.query(TABLE_NAME,
									   null, WHERE_AVAILABLE, null, null, null, "type DESC");
		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	public static final String WHERE_INTERESTS     = IS_INTEREST + " = 1";
	public static final String WHERE_NOT_INTERESTS = IS_INTEREST + " = 0";

	/**
	 * Same ordering as getCategories, restricted to interest rows.
	 */
	public Cursor getUserInterestsCategories() {
		SQLiteDatabase database = this.dbHelper.getReadableDatabase();
		Cursor cursor = database.query(TABLE_NAME,
									   null, WHERE_INTERESTS,
									   null, null, null, "type DESC," + NAME + " ASC");
		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	/**
	 * Clears both flags on every interest row. Availability is set only on interest rows by this
	 * class, so this also removes any availability those rows had.
	 */
	public void resetInterests() {
		SQLiteDatabase database = this.dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_INTEREST, false);
		contentValues.put(IS_AVAILABLE, false);
		database.update(TABLE_NAME, contentValues, WHERE_INTERESTS, null);
	}

	private static final String WHERE_ID = ID + " = ?";

	/**
	 * Turning an interest off also clears availability, so no row is left available without being
	 * an interest. Turning it on leaves availability as stored. An unknown id updates nothing and
	 * reports no error; a null id binds the text "null" and matches no row.
	 */
	public void setInterest(Long categoryId, boolean isInterest) {
		SQLiteDatabase database = this.dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_INTEREST, isInterest);
		if (!isInterest)
			contentValues.put(IS_AVAILABLE, false);
		database.update(TABLE_NAME, contentValues, WHERE_ID,
						new String[]{String.valueOf(categoryId)});
	}

	/**
	 * Setting true only affects an interest row; for a non-interest id nothing changes, so
	 * fromCursor never sees an available non-interest.
	 */
	public void setAvailability(Long categoryId, boolean isAvailable) {
		SQLiteDatabase database = this.dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_AVAILABLE, isAvailable);
		// Clearing availability (false) matches on the id alone. Setting it (true) adds the
		// interest condition.
		database.update(TABLE_NAME, contentValues, isAvailable ? WHERE_INTERESTS + " AND " + WHERE_ID : WHERE_ID,
						new String[]{String.valueOf(categoryId)});
	}

	private static final String WHERE_NAME = NAME + " = ?";

	/**
	 * Exact match against the stored localized name. The column is not unique, so the cursor may
	 * hold zero, one or several rows.
	 */
	public Cursor getCategoryByName(String categoryName)
	{
		SQLiteDatabase database = this.dbHelper.getReadableDatabase();
		Cursor cursor = database.query(TABLE_NAME,
									   null, WHERE_NAME, ArrayUtils.toArray(categoryName), null, null, null);
		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	/**
	 * Wakes every cursor registered on NOTIFICATION_URI. It must be called after the write
	 * methods, because none of them notify.
	 */
	public void notifyChanged() {
		context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
	}

	/**
	 * Matches on the primary key, so the cursor holds at most one row.
	 */
	public Cursor getCategory(Long categoryId) {
		SQLiteDatabase database = this.dbHelper.getReadableDatabase();
		Cursor cursor = database.query(TABLE_NAME,
									   null, WHERE_ID,
									   ArrayUtils.toArray(String.valueOf(categoryId)), null, null, null);
		cursor.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		return cursor;
	}

	/**
	 * Drops availability from every available row and leaves the interest flags untouched.
	 */
	public void clearAvailabilities() {
		SQLiteDatabase database = this.dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_AVAILABLE, false);
		database.update(TABLE_NAME, contentValues, WHERE_AVAILABLE, null);		
	}

	/**
	 * Returns null when no row has that id. The finally block closes the cursor even if fromCursor
	 * throws, for example on a row stored as available without being an interest.
	 */
	public static CategoryRecord getCategoryById(Context context, Long categoryId)
	{
		CategoryDatabase db = DatabaseFactory.getCategoryDatabase(context);
		Cursor c = db.getCategory(categoryId);

		try {
			if (!c.moveToFirst()) {
				return null;
			}

			return CategoryRecord.fromCursor(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Walks a cursor one record at a time. On a fresh cursor (position -1), the first getNext
	 * returns the first row. After the last row it returns null.
	 */
	public static class Reader extends CursorReader<CategoryRecord> {

		public Reader(Cursor cursor) {
			super(cursor);
		}

		@Override
		public CategoryRecord getNext() {
			if (!cursor.moveToNext())
				return null;

			return CategoryRecord.fromCursor(cursor);
		}
	}

	/**
	 * Flips the interest flag in at most two updates. The first clears both flags, but only on a
	 * row that is currently an interest. A count of 0 means the row was not an interest, or the id
	 * does not exist; only then does the second update set it. For example, on interest row 3 the
	 * first update returns 1 and the row ends with both flags 0. On non-interest row 3 it returns
	 * 0, and the second update stores is_interest 1 with is_available 0.
	 */
	public void toggleInterest(long id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_INTEREST, false);
		contentValues.put(IS_AVAILABLE, false);
		int count = db.update(TABLE_NAME, contentValues, WHERE_INTERESTS + " AND " + WHERE_ID, new String[] {String.valueOf(id)});
		
		// Nothing was switched off, so the category was not an interest yet: switch it on
		if (count == 0) {
			// The same ContentValues still carries IS_AVAILABLE false, so a newly added interest
			// starts out unavailable.
			contentValues.put(IS_INTEREST, true);
			db.update(TABLE_NAME, contentValues, WHERE_NOT_INTERESTS + " AND " + WHERE_ID, new String[] {String.valueOf(id)});
		}
	}

	/**
	 * Marks every interest row available; rows that are not interests stay unchanged.
	 */
	public void enableAllAvailabilities() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_AVAILABLE, true);
		db.update(TABLE_NAME, contentValues, WHERE_INTERESTS, null);
	}
}
