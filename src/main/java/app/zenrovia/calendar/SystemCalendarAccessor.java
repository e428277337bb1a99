/*
 * Wraps Android's calendar content provider. It lists calendars as an id-to-name map, writes an
 * EventDatabase.EventRecord as a new event, checks whether an event with a given start and end
 * already exists, and opens the system calendar app at a given time. insertEventIntoCalendar
 * derives a duration string and a location, then buildContentValues assembles the row that is
 * inserted into the Events table. Reading or writing the provider needs the app's calendar
 * permissions.
 */
package app.zenrovia.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.SparseArray;

import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.EventDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

public class SystemCalendarAccessor {
    private final static String[] calendarProjection = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
    };
    private final static SimpleDateFormat ICAL_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

    private final Context context;

    public SystemCalendarAccessor(Context context) {
        this.context = context;

        // Each construction sets the shared static formatter to UTC; its pattern ends in a literal
        // 'Z' marking UTC times.
        ICAL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SparseArray<String> getAvailableCalendars() {
        SparseArray<String> calendars = new SparseArray<String>();
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, calendarProjection, null, null, null);

        // Loops getCount times starting from the first row; columns 0 and 1 follow
        // calendarProjection's order of id and display name. An empty result leaves the array
        // empty.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                int calId = cursor.getInt(0);
                String calName = cursor.getString(1);

                calendars.put(calId, calName);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return calendars;
    }

    public boolean insertEventIntoCalendar(int calendarId, EventDatabase.EventRecord event) {
        // Duration in milliseconds, for example 90 minutes gives 5,400,000.
        long millis = event.getEnd().getMillis() - event.getStart().getMillis();
        String duration = buildDurationString(millis);
        String location = buildLocationString(event.getLocationName());

        ContentValues values = buildContentValues(calendarId, location, duration, event);

        // insert returns the new event's URI, or null when the row was not created; only that null
        // check is reported.
        Uri result = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        return result != null;
    }

    private String buildDurationString(long timeInMs) {
        // Builds an ISO 8601 duration in whole seconds; integer division drops the remainder, so
        // 5,400,000 ms gives "PT5400S" and 1,500 ms gives "PT1S".
        return "PT" + timeInMs / 1000 + "S";
    }

    private String buildLocationString(String location) {
        return location;
    }

    private ContentValues buildContentValues(int calendarId, String location, String duration, EventDatabase.EventRecord event) {
        String title = event.getName();
        // An event without a name takes its category's label as the calendar title.
        if(title == null)
            title = CategoryDatabase.getCategoryById(context, event.getCategoryId()).getLabel();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, event.getStart().getMillis());
        values.put(CalendarContract.Events.DTEND, event.getEnd().getMillis());
        values.put(CalendarContract.Events.TITLE, title);
        // Blank or whitespace-only descriptions are left out rather than stored.
        if(event.getDescription() != null && !event.getDescription().trim().isEmpty())
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // DTSTART and DTEND are epoch milliseconds; the event time zone is the device default's
        // id.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.EVENT_LOCATION, location);

        return values;
    }

    public static void showCalendarAt(Context context, Date startDate) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        // Appends "time" and the start in epoch milliseconds to the calendar content URI, the form
        // the calendar app views at that moment.
        builder.appendPath("time");
        ContentUris.appendId(builder, startDate.getTime());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
        // NEW_TASK is required when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean eventExists(long start, long end) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Events.CONTENT_URI;
        // Matches an event with the same start and end, or one with the same start whose duration
        // column equals end minus start. The second case compares against the plain millisecond
        // count as text, for example "3600000" for one hour.
        String selection = "((dtstart = ?) AND (dtend = ?)) OR ((dtstart = ?) AND (duration = ?))";
        String[] selectionArgs = ArrayUtils.toArray(
                String.valueOf(start),
                String.valueOf(end),
                String.valueOf(start),
                String.valueOf(end - start)
        );
        String[] projection = ArrayUtils.toArray(CalendarContract.Events._ID);

        Cursor cur = cr.query(uri, projection, selection, selectionArgs, null);
        try {
            // Any matching row counts as existing; finally closes the cursor even when getCount
            // throws.
            return cur.getCount() > 0;
        } finally {
            cur.close();
        }
    }
}
