/*
 * Keeps remote events in the SQLite table named by TABLE_NAME and builds the raw SQL that reads
 * them back, where most queries join each event row (alias e) with its organiser in zenrovia_user
 * and its category. Query methods splice caller-supplied join and WHERE fragments into that SQL
 * verbatim, run it on the readable database from the inherited dbHelper, and most register the
 * returned cursor on NOTIFICATION_URI so observers can refresh once notifyChange is called. Writes
 * use an update-then-insert pattern keyed on the event id. EventRecord turns one cursor row into
 * an object, and Reader walks a cursor row by row through it.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;

import app.zenrovia.database.EventStateDatabase.EventState;
import app.zenrovia.database.UserDatabase.UserRecord;

/**
 * Database for storing remote events
 */
public class EventDatabase extends Database {

	
	/**
	 * Table name used by CREATE_TABLE, every query string below and NOTIFICATION_URI, so renaming
	 * it changes all of them at once.
	 */
	public static final String TABLE_NAME = "event";
	
	//Event columns
	 /** 
     * Primary key
     */
    public static final String ID = "_id";
    
    /** 
     * FK to category type
     */ 
    public static final String CATEGORY = "category_id";

    /** 
     * Start time in milliseconds epoch
     */ 
    public static final String START_TIME = "start";

    /** 
     * End time in milliseconds epoch
     */ 
    public static final String END_TIME = "end";
    
    /** 
     * All day event
     */ 
    public static final String ALL_DAY = "all_day";
    
    /** 
     * Latitude
     */ 
    public static final String LATITUDE = "lat";
    
    /** 
     * Longitude
     */ 
    public static final String LONGITUDE = "lon";
    
    /** 
     * Name of the event
     */ 
    public static final String NAME = "name";
    
    /** 
     * Event description, might be null
     */ 
    public static final String DESCRIPTION = "description";
    
    
    /** 
     * Name of the location
     */ 
    public static final String LOCATION_NAME = "location_name";
    
    /** 
     * Is event visible to everyone
     */ 
    public static final String IS_PUBLIC = "is_public";
    
    /** 
     *  Is event canceled
     */ 
    public static final String IS_CANCELED = "is_canceled";
    
    /** 
     * Is the event an availability slot
     */ 
    public static final String IS_AVAILABILITY = "is_availability";
    
    /** 
     * Attendee limit
     */ 
    public static final String ATTENDEE_LIMIT = "attendee_limit";
    
    /** 
     * FK to event state
     */ 
    public static final String STATE = "state";
    
    /** 
     * URL of the image for the event
     */ 
    public static final String IMAGE_URL = "image_url";
    
    /**
     * Unlike the other columns this one is camelCase; the joins below match it against
     * zenrovia_user._id, and fromCursor copies it onto the organiser record.
     */
    public static final String ORGANISER = "organiserId";
    
    
    /*
     * Used to map categories to availability slots
     */
    public static final String DERIVED_CATEGORY_NAMES = "category_names";
    
	//Custom projection for event queries
    private static final String PROJECTION =
		"DISTINCT(e." + ID + ")," +
		NAME + "," +
		START_TIME + "," + 
		END_TIME + "," + 
		LATITUDE + "," +
		LONGITUDE + "," +
		LOCATION_NAME + "," +
		DESCRIPTION + "," + 
		CATEGORY + "," +
		ATTENDEE_LIMIT + "," +
		ALL_DAY + "," +
		IS_PUBLIC + "," +
		IS_CANCELED + "," +
		IS_AVAILABILITY + "," + 
		IMAGE_URL + "," +
		// qualified with the table alias, the joined tables have a state column too
		"e." + STATE + "," +
		ORGANISER + "," +
		"category_name" + "," +
		"username" + "," +
		"age" + "," +
		"birthday" + "," +
		"gender" + "," +
		"avatar_url" + "," +
		"reliability" + "," +
		"jabber_id";
    
    /**
     * Same columns as PROJECTION, but e._id and e.state carry explicit aliases, so the result
     * columns are named exactly _id and state. fromCursor looks both up by those names with
     * getColumnIndexOrThrow. The UNION queries use this variant. DISTINCT applies to the whole
     * selected row, not only to the parenthesised id.
     */
    private static final String PROJECTION2 =
    	"DISTINCT(e." + ID + ") AS " + ID + " ," +
		NAME + "," +
		START_TIME + "," + 
		END_TIME + "," + 
		LATITUDE + "," +
		LONGITUDE + "," +
		LOCATION_NAME + "," +
		DESCRIPTION + "," + 
		CATEGORY + "," +
		ATTENDEE_LIMIT + "," +
		ALL_DAY + "," +
		IS_PUBLIC + "," +
		IS_CANCELED + "," +
		IS_AVAILABILITY + "," +
		IMAGE_URL + "," +
		// aliased state column
		"e." + STATE + " AS " + STATE + "," +
		ORGANISER + "," +
		"category_name" + "," +
		"username" + "," +
		"age" + "," +
		"birthday" + "," +
		"gender" +  "," +
		"avatar_url" + "," +
		"reliability" + "," +
		"jabber_id";
    
    
    /**
     * Leaves out the user columns, so a cursor built on it has no username column and fromCursor
     * leaves the organiser null.
     */
    private static final String PROJECTION_NO_ORGANISER =
    "DISTINCT(e." + ID + ")," +
    NAME + "," +
    START_TIME + "," + 
    END_TIME + "," + 
    LATITUDE + "," +
    LONGITUDE + "," +
    LOCATION_NAME + "," +
    DESCRIPTION + "," + 
    CATEGORY + "," +
    ATTENDEE_LIMIT + "," +
    ALL_DAY + "," +
    IS_PUBLIC + "," +
    IS_CANCELED + "," +
    IS_AVAILABILITY + "," +
    IMAGE_URL + "," +
    "e." + STATE + "," +
    ORGANISER + "," +
    "category_name";
    
    
    /**
     * Aliased variant of PROJECTION_NO_ORGANISER, naming the id and state columns _id and state as
     * PROJECTION2 does.
     */
    private static final String PROJECTION_NO_ORGANISER2 =
    	"DISTINCT(e." + ID + ") AS " + ID + " ," +
		NAME + "," +
		START_TIME + "," + 
		END_TIME + "," + 
		LATITUDE + "," +
		LONGITUDE + "," +
		LOCATION_NAME + "," +
		DESCRIPTION + "," + 
		CATEGORY + "," +
		ATTENDEE_LIMIT + "," +
		ALL_DAY + "," +
		IS_PUBLIC + "," +
		IS_CANCELED + "," +
		IS_AVAILABILITY + "," +
		IMAGE_URL + "," +
		// aliased state column
		"e." + STATE + " AS " + STATE + "," +
		ORGANISER + "," +
		"category_name";
    
	//My waeves query constants
	
	// Only past events WHERE CLAUSE
    public static final String WHERE_ONLY_PAST = 
    	"e." + END_TIME + " < (strftime('%s', 'now')*1000)";
    	
    
    // Only upcoming events WHERE CLAUSE
    public static final String WHERE_ONLY_UPCOMING =	
    	"e." + END_TIME + " > ((strftime('%s','now')*1000))";
    
    
    /**
     * Keeps events whose own state (alias e) is invited, participating or request pending; the ids
     * come from EventState when the class loads. It only works in queries that alias the event
     * table as e.
     */
    public static final String WHERE_MY_WAEVES_ALL = "e." + STATE + " in (" +
    	EventState.INVITED.getId() + "," +
    	EventState.PARTICIPATING.getId() + "," +
    	EventState.REQUEST_PENDING.getId() + ")";

    /**
     * Narrows the state filter to participating only.
     */
    public static final String WHERE_MY_WAEVES_CONFIRMED = "e." + STATE + " in (" +
    	EventState.PARTICIPATING.getId() + ")";

    /**
     * Narrows the state filter to pending requests only.
     */
    public static final String WHERE_MY_WAEVES_PENDING = "e." + STATE + " in (" +
    	EventState.REQUEST_PENDING.getId() + ")";
    
    /**
     * Keeps every non-availability event, and keeps an availability only if a joined invitation
     * row belongs to someone other than the organiser and is in the participating state. It refers
     * to invitation.state and user_id, so the invitation table must be joined, as both
     * QUERY_MY_EVENTS constants do. With that LEFT JOIN, an availability that has no invitations
     * gets a NULL user_id, the != test yields NULL, and the row is dropped.
     */
    public static final String WHERE_NO_EMPTY_AVAILABILITY =
    	"(" + IS_AVAILABILITY + " = 0" +
    	" OR (user_id != " + EventDatabase.ORGANISER + " AND invitation.state" + 
    	" = "+ EventState.PARTICIPATING.getId() + "))";
    	
    // Query all my waeves, whatever my invitation state is
    public static final String QUERY_MY_EVENTS_ALL = 
    	"LEFT JOIN invitation ON e." + EventDatabase.ID + " = invitation.event_id" + 
    	" WHERE " + WHERE_MY_WAEVES_ALL + " AND " + WHERE_NO_EMPTY_AVAILABILITY;
    
    // Query only future, where i'm participating i.e organiser or accepted
    public static final String QUERY_MY_UPCOMING_EVENTS =
    	" WHERE " + WHERE_MY_WAEVES_CONFIRMED + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000)";
    	
    // Query only past, where i'm participating i.e. organiser or accepted
    public static final String QUERY_MY_PAST_EVENTS = 
    	" WHERE " + WHERE_MY_WAEVES_CONFIRMED + " AND e." + END_TIME + " < (strftime('%s', 'now')*1000)"; 	
    	
    	
    // Query all confirmed 
    public static final String QUERY_MY_EVENTS_CONFIRMED = 
    	"LEFT JOIN invitation ON e." + EventDatabase.ID + " = invitation.event_id" + 
    	" WHERE " + WHERE_MY_WAEVES_CONFIRMED + " AND " + WHERE_NO_EMPTY_AVAILABILITY;

	/**
	 * Every cursor registered on this URI is told of changes when notifyChange runs; the write
	 * methods here do not call it themselves.
	 */
	private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + EventDatabase.TABLE_NAME);
    
	
	/**
	 * Lists events whose own state is participating and that ended before now, where the user
	 * bound to the single ? also holds a participating invitation. strftime('%s','now') gives
	 * seconds, and the *1000 puts it on the millisecond scale of the start and end columns:
	 * 1,700,000,000 s becomes 1,700,000,000,000 ms. The category join is an inner join, so an
	 * event whose category row is missing is left out. No user columns are selected, so records
	 * read from this cursor have no organiser.
	 */
	public static final String QUERY_PAST_SHARED_EVENTS = "SELECT " + 
			"DISTINCT(e." + ID + ")," + 
			NAME 			+ "," + 
			START_TIME 		+ "," + 
			END_TIME 		+ "," + 
			LATITUDE		+ "," +
			LONGITUDE 		+ "," + 
			LOCATION_NAME 	+ "," + 
			DESCRIPTION 	+ "," + 
			CATEGORY 		+ "," +
			ATTENDEE_LIMIT 	+ "," + 
			ALL_DAY 		+ "," + 
			IS_PUBLIC 		+ "," + 
			IS_CANCELED 	+ "," + 
			IS_AVAILABILITY + "," + 
			IMAGE_URL 		+ "," + 
			"e." + STATE 	+ "," + // qualified, the join would make "state" ambiguous
			ORGANISER	 	+ "," + 
			"category_name" +
			" FROM event e " + "JOIN invitation i on e._id = i.event_id " +
			"JOIN category c on e.category_id = c._id " +
			"WHERE e.state = " + EventState.PARTICIPATING.getId() + " " +
			"AND end < (strftime('%s', 'now')*1000) " + 
			"AND i.user_id = ? " +
			"AND i.state = " + EventState.PARTICIPATING.getId();
	
	
	/**
	 * Call after inserts, updates or deleteCancelled so that cursors registered on
	 * NOTIFICATION_URI learn of the change; insertOrUpdate and its variant never call this.
	 */
	public void notifyChange() {
		context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
	}
	
	/**
	 * Create the table statement.
	 */
	public static String CREATE_TABLE = "CREATE TABLE " + EventDatabase.TABLE_NAME + " (" 
		+ ID + " INTEGER PRIMARY KEY, "
		+ NAME + " TEXT," 
		+ DESCRIPTION + " TEXT," 
		+ CATEGORY + " INTEGER NOT NULL," 
		+ STATE + " INTEGER NOT NULL DEFAULT 0," 
		+ START_TIME + " INTEGER," 
		+ END_TIME + " INTEGER," 
		+ ALL_DAY + " INTEGER NOT NULL," 
		+ IS_PUBLIC + " INTEGER NOT NULL," 
		+ IS_AVAILABILITY + " INTEGER NOT NULL DEFAULT 0," 
		+ IMAGE_URL + " TEXT," 
		+ IS_CANCELED + " INTEGER NOT NULL DEFAULT 0," 
		+ ATTENDEE_LIMIT + " INTEGER," 
		+ LATITUDE + " REAL, " 
		+ LONGITUDE + " REAL, " 
		+ LOCATION_NAME + " TEXT, " 
		+ ORGANISER + " INTEGER, " 
		+ "FOREIGN KEY(" + CATEGORY + ") REFERENCES category(_id) , " 
		+ "FOREIGN KEY(" + STATE + ") REFERENCES event_state(_id), " 
		+ "CHECK((" + LATITUDE + " is not null and " + LONGITUDE + " is not null) or (" + LATITUDE + " is null and " + LONGITUDE + " is null)));";
	
	
    
	/**
	 * Passes the context and helper up to Database; every method here reads dbHelper and context
	 * from there.
	 */
	public EventDatabase(Context context, SQLiteOpenHelper dbHelper) {
		super(context, dbHelper);
	}
	
	/**
	 * Execute an event query with the given joins and where clause, newest start first.
	 * 
	 * @param selection
	 * @param joins
	 * @return
	 */
	public Cursor getEvents(String selection, String joins) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The SQL is plain concatenation: joins, then selection, land right after the category
		// join, which ends with a space. selection must begin with its own WHERE, and joins must
		// end with whitespace if both are given. Example: getEvent(5) passes "WHERE e._id = 5",
		// giving "... c._id = e.category_id WHERE e._id = 5 ORDER BY start DESC". Nothing is bound
		// as a parameter, so values arrive already inlined in the fragments.
		Cursor c = db.rawQuery("SELECT " + PROJECTION + " " +
				" FROM " + EventDatabase.TABLE_NAME + " e" +
				" LEFT JOIN zenrovia_user u on e.organiserId = u._id" +
				" LEFT JOIN category c on  c._id = e.category_id " 
				+ (joins == null ? "" : joins ) 
				+ (selection == null ? "" : selection) +  // like WHERE..
				" ORDER BY " + START_TIME + " DESC", null);
		
		// Registers the cursor on NOTIFICATION_URI so it is told when notifyChange fires.
		c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		
		return c;
	}
	
	
	/**
	 * Execute an event query grouped by category, latest end first.
	 * 
	 * @param selection
	 * @param joins
	 * @return
	 */
public Cursor getAvailabilityEvents(String selection, String joins) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// GROUP BY is appended with no leading space, so a non-null selection (or joins, when
		// selection is null) must end with whitespace. Grouping by e.category_id yields one row
		// per category. For columns that are not aggregated, SQLite takes the values from some row
		// of each group. The groups are then ordered by end time, latest first.
		Cursor c = db.rawQuery("SELECT " + PROJECTION + " " +
				" FROM " + EventDatabase.TABLE_NAME + " e" +
				" LEFT JOIN zenrovia_user u on e.organiserId = u._id" +
				" LEFT JOIN category c on  c._id = e.category_id " 
				+ (joins == null ? "" : joins ) 
				+ (selection == null ? "" : selection) +  // like WHERE..
				"GROUP BY e." + CATEGORY +  
				" ORDER BY " + END_TIME + " DESC"
				, null); 
		
		c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		
		return c;
	}
	
	/**
	 * Execute an event query where availabilities are aggregated per organiser.
	 * 
	 * @param selection
	 * @param joins
	 * @return
	 */
	public Cursor getEventsAggregateAvailabilities(String selection, String joins) {
		
		// The two subqueries open a parenthesis they do not close. Each is completed by text
		// appended after it in the main query, so edits must keep those pieces together.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		/**
		 * Availabilities. Used to extract organiser ids for upcoming availabilities.
		 * Because when it comes to availabilities we just want to display one per user. 
		 */
		final String QUERY_SUBSELECT = "(SELECT DISTINCT(e." +
				EventDatabase.ORGANISER +
				") FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e.organiserId= u._id" +
				" LEFT JOIN category c on  c._id = e.category_id" +
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000)" :
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000)");	
		
		// Get all the ids of all the events for the aggregated availabilites
		final String QUERY_SUBSELECT2 = "(SELECT DISTINCT(e." +
				EventDatabase.ID +
				") FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e.organiserId= u._id" +
				" LEFT JOIN category c on  c._id = e.category_id" +
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000)" :
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000) ") + 
				" GROUP BY CASE WHEN e." + END_TIME +  // aggregate
				" > (strftime('%s', 'now')*1000) THEN e." + 
					EventDatabase.ORGANISER + " END ";
		
		// Three SELECTs joined by UNION, which also drops duplicate rows. The first takes upcoming
		// events and groups them by organiser, since the WHERE already forces the CASE to its THEN
		// branch; it lists the distinct categories in category_names. The second adds past
		// availabilities of organisers absent from QUERY_SUBSELECT; the GROUP BY CASE ... END)
		// written after it belongs to that subquery and closes it. The third adds upcoming
		// non-availabilities whose id is not the one QUERY_SUBSELECT2 keeps per organiser.
		Cursor c = db.rawQuery("SELECT " + PROJECTION2 + 
				", group_concat(DISTINCT category_name)" + " AS " + DERIVED_CATEGORY_NAMES + 
				" FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e.organiserId = u._id" +
				" LEFT JOIN category c on  c._id = e.category_id " + 
				(joins == null ? "" : joins ) + // add additional join statements
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000) " :
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000) ") + 
						
				" GROUP BY CASE WHEN e." + END_TIME +  // aggregate
					" > (strftime('%s', 'now')*1000) THEN e." + EventDatabase.ORGANISER + " END " + 
				  
				// union for availabilities that are over, get only one each
				" UNION " +
				"SELECT " + PROJECTION2 + ", " + "category_name" + " AS " + DERIVED_CATEGORY_NAMES + 
				" FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e." + EventDatabase.ORGANISER +                                                                                  
				" = u._id" +            
				" LEFT JOIN category c on  c._id = e." + EventDatabase.CATEGORY + " " + 
				(joins == null ? "" : joins ) +
				(selection == null ? 
						" WHERE e." + END_TIME + " < (strftime('%s', 'now')*1000) " + 
								" AND is_availability = 1 " + 
								" AND e." + ORGANISER + " NOT IN " + QUERY_SUBSELECT: 
						" " + selection + " AND e." + END_TIME + " < (strftime('%s', 'now')*1000) " +
								" AND is_availability = 1 " +
								" AND e." + ORGANISER + " NOT IN " + QUERY_SUBSELECT) +
				" GROUP BY CASE WHEN e." + END_TIME +  // aggregate
				" > (strftime('%s', 'now')*1000) THEN " + EventDatabase.ORGANISER + " END)" +
				 // union for all other waeves
				" UNION " +
				"SELECT " + PROJECTION2 + ", " + "category_name" + " AS " + DERIVED_CATEGORY_NAMES + 
				" FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e." + EventDatabase.ORGANISER +                                                                                  
				" = u._id" +            
				" LEFT JOIN category c on  c._id = e." + EventDatabase.CATEGORY + " " + 
				(joins == null ? "" : joins ) +
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000) " + 
								" AND is_availability = 0 " +
								" AND e." + ID + " NOT IN " + QUERY_SUBSELECT2 : 
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000) " +
								" AND is_availability = 0 " +
								" AND e." + ID + " NOT IN " + QUERY_SUBSELECT2) + ")" +
				" ORDER BY " + " e." + IS_AVAILABILITY + " ASC " + ", e." + END_TIME + " DESC , e." + EventDatabase.ORGANISER + " ASC ", 
				null);
		
		// Registers the cursor on NOTIFICATION_URI like the other event queries.
		c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		
		return c;
	}
	
	
	
	/**
	 * Builds the same three-part UNION as getEventsAggregateAvailabilities but takes no joins
	 * argument. selection must start with WHERE, and each part follows it with " AND" plus an
	 * end-time test. Because AND binds tighter than OR, OR conditions in selection need their own
	 * parentheses. The subqueries join only event, zenrovia_user and category, so selection may
	 * only name columns from those three tables.
	 */
	public Cursor getEventsToDisplay(String selection) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		/**
		 * Availabilities. Used to extract organiser ids for upcoming availabilities.
		 * Because when it comes to availabilities we just want to display one per user. 
		 */
		final String QUERY_SUBSELECT = "(SELECT DISTINCT(e." +
				EventDatabase.ORGANISER +
				") FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e.organiserId= u._id" +
				" LEFT JOIN category c on  c._id = e.category_id" +
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000)" :
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000)");	
		
		// Get all the ids of all the events for the aggregated availabilites
		final String QUERY_SUBSELECT2 = "(SELECT DISTINCT(e." +
				EventDatabase.ID +
				") FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e.organiserId= u._id" +
				" LEFT JOIN category c on  c._id = e.category_id" +
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000)" :
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000) ") + 
				" GROUP BY CASE WHEN e." + END_TIME +  // aggregate
				" > (strftime('%s', 'now')*1000) THEN e." + 
					EventDatabase.ORGANISER + " END ";
		
		// Example: organiser 7 with two upcoming slots, in categories A and B, appears once in the
		// first SELECT with category_names "A,B". Organiser 9, whose only availability has ended,
		// is not returned by QUERY_SUBSELECT, so the second SELECT returns that past slot. The
		// ORDER BY puts non-availabilities (0) before availabilities, then latest end first, then
		// lower organiser id first.
		Cursor c = db.rawQuery("SELECT " + PROJECTION2 + 
				", group_concat(DISTINCT category_name)" + " AS " + DERIVED_CATEGORY_NAMES + 
				" FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e.organiserId = u._id" +
				" LEFT JOIN category c on  c._id = e.category_id " + 
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000) " :
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000) ") + 
						
				" GROUP BY CASE WHEN e." + END_TIME +  // aggregate
					" > (strftime('%s', 'now')*1000) THEN e." + EventDatabase.ORGANISER + " END " + 
				  
				// union for availabilities that are over, get only one each
				" UNION " +
				"SELECT " + PROJECTION2 + ", " + "category_name" + " AS " + DERIVED_CATEGORY_NAMES + 
				" FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e." + EventDatabase.ORGANISER +                                                                                  
				" = u._id" +            
				" LEFT JOIN category c on  c._id = e." + EventDatabase.CATEGORY + " " + 
				(selection == null ? 
						" WHERE e." + END_TIME + " < (strftime('%s', 'now')*1000) " + 
								" AND is_availability = 1 " + 
								" AND e." + ORGANISER + " NOT IN " + QUERY_SUBSELECT: 
						" " + selection + " AND e." + END_TIME + " < (strftime('%s', 'now')*1000) " +
								" AND is_availability = 1 " +
								" AND e." + ORGANISER + " NOT IN " + QUERY_SUBSELECT) +
				" GROUP BY CASE WHEN e." + END_TIME +  // aggregate
				" > (strftime('%s', 'now')*1000) THEN " + EventDatabase.ORGANISER + " END)" +
				 // union for all other waeves
				" UNION " +
				"SELECT " + PROJECTION2 + ", " + "category_name" + " AS " + DERIVED_CATEGORY_NAMES + 
				" FROM " + EventDatabase.TABLE_NAME + " e " +
				" LEFT JOIN zenrovia_user u on e." + EventDatabase.ORGANISER +                                                                                  
				" = u._id" +            
				" LEFT JOIN category c on  c._id = e." + EventDatabase.CATEGORY + " " + 
				(selection == null ? 
						" WHERE e." + END_TIME + " > (strftime('%s', 'now')*1000) " + 
								" AND is_availability = 0 " +
								" AND e." + ID + " NOT IN " + QUERY_SUBSELECT2 : 
						" " + selection + " AND e." + END_TIME + " > (strftime('%s', 'now')*1000) " +
								" AND is_availability = 0 " +
								" AND e." + ID + " NOT IN " + QUERY_SUBSELECT2) + ")" +
				" ORDER BY " + " e." + IS_AVAILABILITY + " ASC " + ", e." + END_TIME + " DESC , e." + EventDatabase.ORGANISER + " ASC ", 
				null);
		
		// Registers the cursor on NOTIFICATION_URI like the other event queries.
		c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		
		return c;
	}
	
	/**
	 * Execute an event query grouped by organiser and availability flag.
	 * 
	 * @param selection
	 * @param joins
	 * @return
	 */
	public Cursor getEventsAggregateAvailabilitiesMap(String selection, String joins) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Both CASE branches return the organiser id, and so does the ELSE when the end time is
		// NULL, so the grouping is by organiser and availability flag. Each organiser therefore
		// gets at most two rows. Example: organiser 3 with two slots and one ordinary event yields
		// one availability row, with both slots' categories in category_names, plus one ordinary
		// row. Rows are ordered by organiser id, then latest end first.
		Cursor c = db.rawQuery("SELECT " + PROJECTION + 
				", group_concat(DISTINCT category_name)" + " AS " + DERIVED_CATEGORY_NAMES + 
				" FROM " + EventDatabase.TABLE_NAME + " e" +
				" LEFT JOIN zenrovia_user u on e.organiserId = u._id" +
				" LEFT JOIN category c on  c._id = e.category_id " + 
				(joins == null ? "" : joins ) 
				+ (selection == null ? "" : " " + selection) +  
				
				// Group by first by organiser id and is availability,
				// then show by time the ones that haven't happened first
				" GROUP BY CASE WHEN e." + END_TIME +  
				" < (strftime('%s', 'now')*1000) THEN e." + EventDatabase.ORGANISER + 
				" ELSE e." + EventDatabase.ORGANISER + " END " + 
				", " + EventDatabase.IS_AVAILABILITY + 
				
				" ORDER BY e." + 
				EventDatabase.ORGANISER + "," + 
				EventDatabase.END_TIME + " DESC"
				, null);
		
		// Registers the cursor on NOTIFICATION_URI like the other event queries.
		c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
		
		return c;
	}
	
	
	/**
	 * Marks every event whose id is not in the given list as canceled.
	 * @param ids
	 */
	public void deleteCancelled(List<Long> ids) {
		
		// Rows are flagged, not deleted; is_canceled is set to 1 and the rows stay in the table.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Every exception is caught and only printed, including a NullPointerException from a null
		// list, so the caller never learns whether the update ran.
		try {
		
			// An empty list skips the update and leaves every row untouched; otherwise NOT IN with
			// no ids would match, and cancel, every event.
			if (ids.size() > 0) {
				
				ContentValues values = new ContentValues();
				// The text "1" is stored in an INTEGER column, and SQLite's type affinity converts
				// it to the integer 1 that fromCursor compares against.
				values.put(EventDatabase.IS_CANCELED, "1");
				
				// TextUtils.join turns [4, 9, 12] into "4, 9, 12", so the WHERE becomes _id NOT IN
				// (4, 9, 12) and every other event is flagged.
				db.update(EventDatabase.TABLE_NAME, values, 
					ID + " NOT IN (" + TextUtils.join(", ", ids) + ")", 
					null);
			}
			
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Adapts an event cursor to CursorReader, producing one EventRecord for each call to getNext.
	 */
	public static class Reader extends CursorReader<EventRecord> {

		public Reader(Cursor cursor) {
			super(cursor);
		}

		@Override
		public EventRecord getNext() {
			// Each call moves the cursor forward one row before reading it; null signals that the
			// rows are used up, so callers loop until they get null.
			return (cursor.moveToNext()) ? EventRecord.fromCursor(cursor) : null;
		} 
	}
	
	/**
	 * Serializable value object for one event row, filled by fromCursor and read by
	 * insertOrUpdate. The isPublic and setPublic pair and the getIsPublic and setIsPublic pair
	 * both reach the same field.
	 */
	public static class EventRecord implements Serializable {

		private long id;
		private Long categoryId;
		private Boolean isAvailability;
		private DateTime start, end;
		private String name, description, imageUrl;
		private UserRecord organiser;
		/**
		 * Both coordinates are set, or both are null; the table's CHECK constraint rejects a row
		 * with only one of them.
		 */
		private Double latitude, longitude;
		private String locationName;
		private EventState state;
		private Boolean isPublic;
		private Boolean isCanceled;
		private Boolean allDay;
		/**
		 * Null means the row had no limit; fromCursor keeps that distinct from 0.
		 */
		private Integer attendeeLimit;
		private Long organiserId;
		
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public Long getCategoryId() {
			return categoryId;
		}
		public void setCategoryId(Long categoryId) {
			this.categoryId = categoryId;
		}
		public DateTime getStart() {
			return start;
		}
		public void setStart(DateTime start) {
			this.start = start;
		}
		public DateTime getEnd() {
			return end;
		}
		public void setEnd(DateTime end) {
			this.end = end;
		}
		public Boolean getAllDay() {
			return allDay;
		}
		public void setAllDay(Boolean allDay) {
			this.allDay = allDay;
		}
		public Boolean getIsAvailability() {
			return isAvailability;
		}
		public void setIsAvailability(Boolean isAvailability) {
			this.isAvailability = isAvailability;
		}
		public Boolean isPublic() {
			return isPublic;
		}
		public void setPublic(Boolean isPublic) {
			this.isPublic = isPublic;
		}
		public Integer getAttendeeLimit() {
			return attendeeLimit;
		}
		public void setAttendeeLimit(Integer attendeeLimit) {
			this.attendeeLimit = attendeeLimit;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public Double getLatitude() {
			return latitude;
		}
		public void setLatitude(Double latitude) {
			this.latitude = latitude;
		}
		public Double getLongitude() {
			return longitude;
		}
		public void setLongitude(Double longitude) {
			this.longitude = longitude;
		}
		public String getLocationName() {
			return locationName;
		}
		public void setLocationName(String locationName) {
			this.locationName = locationName;
		}
		
		public EventState getState() {
			return state;
		}
		public void setState(EventState state) {
			this.state = state;
		}
		public Boolean getIsPublic() {
			return isPublic;
		}
		public void setIsPublic(Boolean isPublic) {
			this.isPublic = isPublic;
		}
		public Boolean getIsCanceled() {
			return isCanceled;
		}
		public void setIsCanceled(Boolean isCanceled) {
			this.isCanceled = isCanceled;
		}
		public Long getOrganiserId() {
			return organiserId;
		}
		public void setOrganiserId(Long organiserId) {
			this.organiserId = organiserId;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public UserRecord getOrganiser() {
			return organiser;
		}
		public void setOrganiser(UserRecord organiser) {
			this.organiser = organiser;
		}
		/**
		 * Needs a cursor that holds every column read below. getColumnIndexOrThrow throws
		 * IllegalArgumentException for a missing name, so the cursor from eventExists, which
		 * selects only _id, cannot be passed here.
		 */
		public static EventRecord fromCursor(Cursor cursor) {
			
			EventRecord event = new EventRecord();
			
			event.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
			// The category id is read with getInt and widened to long.
			long categoryId = cursor.getInt(cursor.getColumnIndexOrThrow(CATEGORY));
			int eventStateId = cursor.getInt(cursor.getColumnIndexOrThrow(STATE));
			event.categoryId = categoryId;
			event.state = EventState.forId(eventStateId);
			// Start and end are epoch milliseconds, and Joda's DateTime(long) interprets them that
			// way in the default time zone.
			event.start = new DateTime(cursor.getLong(cursor.getColumnIndexOrThrow(START_TIME)));
			event.end = new DateTime(cursor.getLong(cursor.getColumnIndexOrThrow(END_TIME)));
			// Flags are stored as 0 or 1; any value other than 1 reads as false.
			event.allDay = (cursor.getInt(cursor.getColumnIndexOrThrow(ALL_DAY)) == 1);
			event.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE));
			event.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE));
			event.name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
			event.description = cursor.getString(cursor.getColumnIndexOrThrow(DESCRIPTION));
			event.locationName = cursor.getString(cursor.getColumnIndexOrThrow(LOCATION_NAME));
			event.organiserId = cursor.getLong(cursor.getColumnIndexOrThrow(ORGANISER));
			event.isPublic = (cursor.getInt(cursor.getColumnIndexOrThrow(IS_PUBLIC)) == 1);
			event.isCanceled = (cursor.getInt(cursor.getColumnIndexOrThrow(IS_CANCELED)) == 1);
			event.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_URL));
			// A null attendee limit stays null (no limit) instead of becoming 0.
			int attendeeLimitIndex = cursor.getColumnIndexOrThrow(ATTENDEE_LIMIT);
			event.attendeeLimit = cursor.isNull(attendeeLimitIndex) ? null : cursor.getInt(attendeeLimitIndex);
			event.isAvailability = (cursor.getInt(cursor.getColumnIndexOrThrow(IS_AVAILABILITY)) == 1);
			
			
			// if we have a join for organisers etc
			if (cursor.getColumnIndex("username") >= 0) {
				
				event.organiser = UserRecord.fromCursor(cursor);
				// The only _id column in these projections is the event's, so the organiser's id
				// is overwritten with organiserId.
				event.organiser.setId(event.organiserId);
			}
			
			return event;
		}
		
	}
	
	/**
	 * Stores all information of the event, updating the row if it exists
	 * and inserting it otherwise.
	 *  
	 * @param eventRecord
	 */
	public long insertOrUpdate(EventRecord eventRecord) {
		
		// No transaction wraps the update and the insert; they run as separate statements on the
		// writable database.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// Start, end and state are dereferenced below, so a record missing any of them throws
		// NullPointerException before anything is written. allDay, isPublic and categoryId feed
		// NOT NULL columns, so null values there make the insert fail.
		values.put(ID, eventRecord.getId());
		values.put(NAME, eventRecord.getName());
		values.put(DESCRIPTION, eventRecord.getDescription());
		values.put(ALL_DAY, eventRecord.getAllDay());
		values.put(IS_PUBLIC, eventRecord.isPublic());
		values.put(IS_AVAILABILITY, eventRecord.getIsAvailability());
		values.put(IS_CANCELED, eventRecord.getIsCanceled());
		values.put(START_TIME, eventRecord.getStart().getMillis());
		values.put(END_TIME, eventRecord.getEnd().getMillis());
		values.put(CATEGORY, eventRecord.getCategoryId());
		values.put(STATE, eventRecord.getState().getId());
		values.put(IMAGE_URL, eventRecord.getImageUrl());
		values.put(LATITUDE, eventRecord.getLatitude());
		values.put(LONGITUDE, eventRecord.getLongitude());
		values.put(LOCATION_NAME, eventRecord.getLocationName());
		values.put(ORGANISER, eventRecord.getOrganiserId());
		
		// The update is keyed on the record's own id. When it touches zero rows, the row does not
		// exist yet and is inserted with the same values, including that explicit _id.
		if ((db.update(EventDatabase.TABLE_NAME, values, 
				ID + " = " + eventRecord.getId(), null)) == 0) {
			// insertOrThrow throws SQLException on constraint failures such as the lat/lon CHECK.
			// On success it returns the new rowid, which equals the explicit _id because _id is
			// the INTEGER PRIMARY KEY.
			return db.insertOrThrow(EventDatabase.TABLE_NAME, null, values);
		}
		
		// Update path: the row already existed, so the caller's id is returned unchanged.
		return eventRecord.getId();
	}
	
	/**
	 * Stores all information of the event except its state, updating the row
	 * if it exists and inserting it otherwise.
	 *  
	 * @param eventRecord
	 */
	public long insertOrUpdateNoState(EventRecord eventRecord) {
				
		// STATE is never put into the values, so an update keeps the row's stored state, and an
		// insert falls back to the column default of 0.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(ID, eventRecord.getId());
		values.put(NAME, eventRecord.getName());
		values.put(DESCRIPTION, eventRecord.getDescription());
		values.put(ALL_DAY, eventRecord.getAllDay());
		values.put(IS_PUBLIC, eventRecord.isPublic());
		values.put(IS_AVAILABILITY, eventRecord.getIsAvailability());
		values.put(IS_CANCELED, eventRecord.getIsCanceled());
		values.put(START_TIME, eventRecord.getStart().getMillis());
		values.put(END_TIME, eventRecord.getEnd().getMillis());
		values.put(CATEGORY, eventRecord.getCategoryId());
		values.put(IMAGE_URL, eventRecord.getImageUrl());
		values.put(LATITUDE, eventRecord.getLatitude());
		values.put(LONGITUDE, eventRecord.getLongitude());
		values.put(LOCATION_NAME, eventRecord.getLocationName());
		values.put(ORGANISER, eventRecord.getOrganiserId());
		
		// Same update-then-insert order as insertOrUpdate, keyed on the record id.
		if ((db.update(EventDatabase.TABLE_NAME, values, 
				ID + " = " + eventRecord.getId(), null)) == 0) {
			return db.insertOrThrow(EventDatabase.TABLE_NAME, null, values);
		}
		
		return eventRecord.getId();
	}
	
	
	
	public Cursor getEvent(long eventId) {
		// Routes through getEvents with no extra joins, so the single row, if any, carries
		// organiser and category columns and is registered for notifications.
		return getEvents("WHERE e." + EventDatabase.ID + " = " + eventId, null);
	}
	
	public Cursor getPastSharedEvents(long sharedWithUserId) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The user id is bound as a string argument to the query's one placeholder. This cursor is
		// not registered on NOTIFICATION_URI, so notifyChange does not reach it.
		Cursor c = db.rawQuery(QUERY_PAST_SHARED_EVENTS, 
				ArrayUtils.toArray(String.valueOf(sharedWithUserId)));		
		return c;
	}
	
	/**
	 * Convenience lookup that needs no instance: it gets the database from DatabaseFactory and
	 * returns the first matching row as a record, or null when there is none.
	 */
	public static EventRecord getEvent(Context context, long eventId) {
		
		EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(context);
		Cursor c = eventDatabase.getEvent(eventId);
			
		try	{
			if (c.moveToFirst() == false)
				return null;
				
			else 
				return EventRecord.fromCursor(c);
				
		} finally {
			// The finally block closes the cursor on both return paths, so the caller gets a
			// detached record and no open cursor.
			c.close();
		}
	}
	
	/**
	 * Given a chat room extract by parsing string the event id
	 * 
	 * @param chatroom
	 * @return
	 */
	public EventRecord getEventByChatroom(String chatroom) {
		// extract event id to fetch an event
		Cursor c = getEvent(Long.valueOf(chatroom.split("-")[0].substring(1)));
		
		// Parsing above: the part before the first "-" loses its first character and is read as a
		// long, so "x42-abc" gives event 42. A chatroom that starts with "-" leaves an empty first
		// part, and substring(1) throws; non-digits throw NumberFormatException.
		try	{
			if (c.moveToFirst() == false)
				return null;
				
			else 
				return EventRecord.fromCursor(c);
				
		} finally {
			// Closed on every path, as in the static getEvent.
			c.close();
		}
	}
	
	
	public Cursor getMyEvents() {
		// Filters through getEvents on state equal to the participating id, with no extra joins,
		// newest start first.
		return getEvents("WHERE state = " + EventState.PARTICIPATING.getId(), null);
	}
	
	
	public boolean eventExists(Long eventId) {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The id is bound as a parameter, and only _id is selected because only the row count
		// matters.
		Cursor c = db.rawQuery("SELECT _id FROM event WHERE _id = ?", 
			ArrayUtils.toArray(String.valueOf(eventId)));
		try	{
			// getCount runs the query, and any count above zero means the event is stored; the
			// finally block then closes the cursor.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Builds a comma-separated list of len SQL placeholders for an IN (...) clause.
	 */
	String makePlaceholders(int len) {
		
	    // Zero or negative lengths throw instead of returning an empty string, which would leave
	    // an empty IN list.
	    if (len < 1) {
	        // It will lead to an invalid query anyway ..
	        throw new RuntimeException("No placeholders");
	    } else {
	        // The capacity is exact: len question marks plus len - 1 commas, so 3 needs 5
	        // characters.
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        
	        // The first ? is added before the loop, so the loop adds len - 1 more, each preceded
	        // by a comma: len 3 gives "?,?,?".
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        
	        return sb.toString();
	    }
	}
}
