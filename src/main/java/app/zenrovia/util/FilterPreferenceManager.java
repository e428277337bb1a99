/*
 * Persists four event filters (where, when, who, what) in the default SharedPreferences and turns
 * them either into a SQL WHERE clause with an optional join or into a request DTO for the server.
 * Each load method reads the preference keys that the matching save method writes and fills one of
 * the inner settings holders. produceWhereQuery and getEventFilters reload the settings they use
 * on every call, so they see whatever was last written. Saves commit synchronously; the Async
 * variants copy the settings and commit from an AsyncTask. One shared instance holds the Context
 * used for every preference and database access.
 */
package app.zenrovia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.network.dto.FilteredEventRequestDTO;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.Hours;

/**
 * Manages filters that user sets up in Filter fragments.
 * This manager converts preferences to SQL strings and loads preferences for filters.
 */
public class FilterPreferenceManager {

    /**
     * Context given to the first getInstance call; it is kept for the singleton's lifetime and
     * used for all preference and database lookups.
     */
    private Context context;
    private static FilterPreferenceManager instance;
    private static Object lock = new Object();

    private FilterPreferenceManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the single instance lazily under a static lock, so concurrent first calls cannot
     * build two; the context argument of any later call is ignored.
     */
    public static FilterPreferenceManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new FilterPreferenceManager(context);
            }
            return instance;
        }
    }

    /**
     * Holder for the location filter; a null radius means no distance filter, and the coordinates
     * are persisted only when useCurrentLocation is false.
     */
    public class WhereFilterSettings {
        public Double latitude;
        public Double longitude;
        public Integer radius;
        public boolean useCurrentLocation;
    }

    /**
     * Coordinates are stored as floats, so they come back with float precision; absent keys give
     * current location on, coordinates 0 and radius -1.
     */
    public WhereFilterSettings loadWhereFilterSettings() {
        WhereFilterSettings where = new WhereFilterSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        where.useCurrentLocation = prefs.getBoolean("use_current_location", true);
        where.latitude = (double) prefs.getFloat("where_filter_latitude", 0.f);
        where.longitude = (double) prefs.getFloat("where_filter_longitude", 0.f);
        where.radius = prefs.getInt("where_radius", -1);
        // -1 is the stored sentinel for no radius; saveWhereFilter removes the key when radius is
        // null, so this restores null on the next load.
        if (where.radius == -1) where.radius = null;
        return where;
    }
    /**
     * start and end are epoch milliseconds and stay null while showNow is set.
     */
    public class WhenFilterSettings {
        public Long start;
        public Long end;
        public boolean showNow;
    }
    /**
     * When showNow is false and nothing is saved, the window defaults to now through ten days from
     * now; a call on day 0 gives start on day 0 and end on day 10.
     */
    public WhenFilterSettings loadWhenFilterSettings() {
        WhenFilterSettings when = new WhenFilterSettings();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        when.showNow = prefs.getBoolean("filter_when", false);
        if (!when.showNow) {
            when.start = prefs.getLong("when_filter_from", DateTime.now().getMillis());
            when.end = prefs.getLong("when_filter_to", DateTime.now().plusDays(10).getMillis());
        }
        return when;
    }
    /**
     * Who filter: groupRestriction takes CONTACTS_ONLY or NON_CONTACTS_ONLY, genderRestriction
     * takes the three gender constants, and userIds lists the organisers allowed under
     * CONTACTS_ONLY.
     */
    public class WhoFilterSettings {
        public int groupRestriction;
        public int genderRestriction;
        public long[] userIds;
        public int ageFrom = 18;
        public int ageTo = 49;
        public boolean filterWho;
        public boolean restrictAge;
        public static final int MALE_AND_FEMALE = 0;
        public static final int MALE = 1;
        public static final int FEMALE = 2;
        public static final int CONTACTS_ONLY = 0;
        public static final int NON_CONTACTS_ONLY = 1;

        public WhoFilterSettings() {
            // Starts empty rather than null, so callers can iterate or copy it when no ids were
            // loaded.
            userIds = new long[0];
        }
    }

    public WhoFilterSettings loadWhoFilterSettings() {
        WhoFilterSettings who = new WhoFilterSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        who.filterWho = prefs.getBoolean("filter_who", false);
        who.groupRestriction = prefs.getInt("group_filter", WhoFilterSettings.CONTACTS_ONLY);
        who.restrictAge = prefs.getBoolean("filter_age", false);
        who.genderRestriction = prefs.getInt("gender_filter", WhoFilterSettings.MALE_AND_FEMALE);
        who.ageFrom = prefs.getInt("from_age", 18);
        who.ageTo = prefs.getInt("to_age", 45);

        if (who.filterWho) {
            // SharedPreferences holds only string sets, so ids are saved as decimal strings and
            // parsed back here; a non-numeric entry makes Long.valueOf throw
            // NumberFormatException, and set order is unspecified, so userIds order is too.
            Set<String> userIdsAsString = prefs.getStringSet("shown_groups", new HashSet<>());
            who.userIds = new long[userIdsAsString.size()];
            int i = 0;
            for (String userIdAsString : userIdsAsString) {
                who.userIds[i++] = Long.valueOf(userIdAsString);
            }
        }

        return who;
    }
    /**
     * categories stays null unless filterWhat is set.
     */
    public class WhatFilterSettings {
        public boolean filterWhat;
        public CategoryDatabase.CategoryRecord[] categories;
    }
    public WhatFilterSettings loadWhatFilterSettings() {
        WhatFilterSettings what = new WhatFilterSettings();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        what.filterWhat = prefs.getBoolean("filter_categories", false);
        // Each saved label is resolved by name; a label with no matching row is skipped.
        if (what.filterWhat) {
            Set<String> categories = prefs.getStringSet("shown_categories", new HashSet<>());
            what.categories = new CategoryDatabase.CategoryRecord[categories.size()];
            int i = 0;
            for (String category : categories) {
                // Each label needs its own query, and the cursor is closed whether or not a row
                // matched.
                Cursor c = DatabaseFactory.getCategoryDatabase(context).getCategoryByName(category);
                if (c.moveToFirst()) {
                    what.categories[i++] = CategoryDatabase.CategoryRecord.fromCursor(c);
                }
                c.close();
            }
            // Trims the array to the i records found; three saved labels with one unmatched give a
            // length-2 array.
            what.categories = Arrays.copyOf(what.categories, i);
        }

        return what;
    }
    /**
     * Writes synchronously with commit; when showNow is false, start and end must be non-null
     * because putLong unboxes them. While showNow is true the old range keys stay stored.
     */
    public void saveWhenFilter(WhenFilterSettings filter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("filter_when", filter.showNow);

        if (!filter.showNow) {
            edit.
                    putLong("when_filter_from", filter.start).
                    putLong("when_filter_to", filter.end);
        }
        edit.commit();
    }
    /**
     * Coordinates are written only for a fixed location, and a null radius removes the key, so
     * loading yields null again.
     */
    public void saveWhereFilter(WhereFilterSettings filter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("use_current_location", filter.useCurrentLocation);
        if (filter.radius != null) edit.putInt("where_radius", filter.radius); else edit.remove("where_radius");

        if (!filter.useCurrentLocation) {
            edit.
                    putFloat("where_filter_latitude", filter.latitude.floatValue()).
                    putFloat("where_filter_longitude", filter.longitude.floatValue());
        }
        edit.commit();
    }

    /**
     * Categories are stored by label, not id, and loadWhatFilterSettings resolves them by name;
     * records that share a label collapse into one set entry.
     */
    public void saveWhatFilter(WhatFilterSettings filter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("filter_categories", filter.filterWhat);

        if (filter.filterWhat) {
            Set<String> categories = new HashSet<>(filter.categories.length);
            for (CategoryDatabase.CategoryRecord category : filter.categories) {
                categories.add(category.getLabel());
            }
            edit.putStringSet("shown_categories", categories);
        }
        edit.commit();
    }
    /**
     * Sub-settings are written only when filterWho is set: shown_groups only under CONTACTS_ONLY
     * and the age bounds only when restrictAge is set, so earlier values of skipped keys stay
     * stored.
     */
    public void saveWhoFilter(WhoFilterSettings filter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("filter_who", filter.filterWho);
        if (filter.filterWho) {
            edit.putInt("gender_filter", filter.genderRestriction);
            edit.putInt("group_filter", filter.groupRestriction);
            if (filter.groupRestriction == WhoFilterSettings.CONTACTS_ONLY) {
                Set<String> userIds = new HashSet<>(filter.userIds.length);
                for (long userId : filter.userIds) {
                    userIds.add(String.valueOf(userId));
                }
                edit.putStringSet("shown_groups", userIds);
            }
            edit.putBoolean("filter_age", filter.restrictAge);
            if (filter.restrictAge) {
                edit.putInt("from_age", filter.ageFrom);
                edit.putInt("to_age", filter.ageTo);
            }
        }
        edit.commit();
    }
    /**
     * Copies the settings first, so later changes by the caller cannot alter what the background
     * task writes.
     */
    public void saveWhenFilterAsync(WhenFilterSettings filter) {
        final WhenFilterSettings copy = new WhenFilterSettings();
        copy.showNow = filter.showNow;
        copy.end = filter.end;
        copy.start = filter.start;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveWhenFilter(copy);
                return null;
            }
        }.execute();
    }

    /**
     * Returns the LEFT JOIN under the same condition that makes produceWhereQuery add group_id IS
     * NULL; with a LEFT JOIN, events whose organiser has no groups_users row get null in that
     * table's columns. In every other case it returns null, which the caller has to handle.
     */
    public String produceJoinStatement() {
        WhoFilterSettings filter = loadWhoFilterSettings();
        return filter.filterWho && filter.groupRestriction == WhoFilterSettings.NON_CONTACTS_ONLY ?
                " LEFT JOIN groups_users ON organiserId = user_id " : null;
    }

    private static final double LATLON_COMP_VAL = 0.3;

    /**
     * Moves from (lat, lon) by radius metres along a compass bearing in degrees (0 north, 90 east)
     * on a sphere of radius 6371 km, using the great-circle destination formula, and returns the
     * end point in degrees.
     */
    public static LatLng coordBound(double lat, double lon, double radius, double direction)
    {
        double R = 1000 * 6371;

        double sinLat1 = Math.sin(Math.toRadians(lat));
        double cosLat1 = Math.cos(Math.toRadians(lat));

        double sinDir = Math.sin(Math.toRadians(direction));
        double cosDir = Math.cos(Math.toRadians(direction));

        // Angular distance: 1000 m gives 1000 / 6371000 ≈ 0.000157 rad ≈ 0.009°, so heading 0 from
        // the equator ends near latitude 0.009 at the same longitude.
        double deltaRad = radius / R;

        double sinDelta = Math.sin(deltaRad);
        double cosDelta = Math.cos(deltaRad);

        double lat2 = Math.asin(sinLat1 * cosDelta + cosLat1 * sinDelta * cosDir);
        double lon2 = Math.toRadians(lon) + Math.atan2(sinDir * sinDelta * cosLat1, cosDelta - sinLat1 * Math.sin(lat2));
        // Brings a longitude beyond +π back by one full turn; 3.2 rad becomes (3.2 + π) % 2π − π ≈
        // -3.08 rad.
        lon2 = (lon2 + Math.PI) % (2 * Math.PI) - Math.PI;
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }


    /**
     * Builds the WHERE clause from all four filters. The fixed conditions each end with ' AND '
     * and the time condition is always appended after them, while the later optional conditions
     * start with ' AND ', so every AND has something on both sides.
     */
    public String produceWhereQuery() {

        WhereFilterSettings where = loadWhereFilterSettings();
        WhenFilterSettings when = loadWhenFilterSettings();
        WhatFilterSettings what = loadWhatFilterSettings();
        WhoFilterSettings who = loadWhoFilterSettings();

        StringBuilder query = new StringBuilder("WHERE ");

        // Excludes the signed-in user's own events when MyProfile.get returns a profile.
        if (MyProfile.get(context) != null) {
            query.
                    append("organiserId").append(" != ").append(MyProfile.get(context).getId()).append(" AND ");
        }
        query.
                append("is_canceled").append(" = 0").append(" AND ");

        // radius filter works only if it is not null
        if (where.radius != null) {
            // For current location, the last known position stored in preferences replaces the
            // saved coordinates.
            if (where.useCurrentLocation) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                where.latitude = (double) prefs.getFloat("last_known_longitude", 0.f);
                where.longitude = (double) prefs.getFloat("last_known_latitude", 0.f);
            }

            // Four bearings give the box edges: the north and south points bound lat, and the east
            // and west points bound lon; radius 1000 m at the equator keeps lat and lon within
            // about ±0.009° of the centre.
            LatLng coordBoundTop = coordBound(
                    where.latitude,
                    where.longitude,
                    where.radius,
                    0
            );
            LatLng coordBoundRight = coordBound(
                    where.latitude,
                    where.longitude,
                    where.radius,
                    90
            );
            LatLng coordBoundBottom = coordBound(
                    where.latitude,
                    where.longitude,
                    where.radius,
                    180
            );
            LatLng coordBoundLeft = coordBound(
                    where.latitude,
                    where.longitude,
                    where.radius,
                    270
            );
            // Strict bounds on a rectangle that encloses the circle, so events in its corners,
            // beyond the radius, also pass.
            query.
                    append("lat").append(" > ").append(coordBoundBottom.latitude).append(" AND ").
                    append("lat").append(" < ").append(coordBoundTop.latitude).append(" AND ").
                    append("lon").append(" > ").append(coordBoundLeft.longitude).append(" AND ").
                    append("lon").append(" < ").append(coordBoundRight.longitude).append(" AND ");
        }

        long now = System.currentTimeMillis();

        // Now mode keeps events already running: started at or before now and not yet ended.
        if (when.showNow) {
            query.
                    append("(").append("(")
                    .append("start").append(" <= ").append(now)
                    .append(" AND ")
                    .append("end").append(" >= ").append(now)
                    .append(")").append(")");
        } else {
            // The range start is clamped to the current time so past events drop out; a saved
            // start from yesterday becomes now.
            long start = Math.max(when.start, System.currentTimeMillis());

            long end = when.end;

            // An event matches when it starts or ends inside [start, end].
            query.
                    append("((").append("start").append(" >= ").append(start)
                            .append(" AND ")
                            .append("start").append(" <= ").append(end).append(")")
                            .append(" OR ").
                            append(" (").append("end").append(" >= ").append(start)
                            .append(" AND ")
                            .append("end").append(" <= ").append(end).append("))");
        }

        // Category ids are joined with commas, so ids 3 and 7 give category_id in  (3,7); an
        // enabled filter with no categories adds nothing.
        if (what.filterWhat && !ArrayUtils.isEmpty(what.categories)) {
            query.append(" AND ").append("category_id").
                    append(" in ").append(" (");
            for (int i = 0; i < what.categories.length; i++) {
                query.append(what.categories[i].getId());
                if (i < what.categories.length - 1) query.append(",");
            }
            query.append(")");
        }

        // A genderRestriction equal to MALE_AND_FEMALE adds no gender condition.
        if (who.filterWho) {

            if (who.genderRestriction == WhoFilterSettings.MALE) {
                query.append(" AND ").append("gender").
                        append(" = ").
                        append(" 'male'");
            } else if (who.genderRestriction == WhoFilterSettings.FEMALE) {
                query.append(" AND ").append("gender").
                        append(" = ").
                        append(" 'female'");
            }

            // BETWEEN includes both bounds.
            if (who.restrictAge) {
                query.append(" AND ").
                        append("age").append(" BETWEEN ").append(who.ageFrom).
                        append(" AND ").append(who.ageTo);
            }

            if (who.groupRestriction == WhoFilterSettings.NON_CONTACTS_ONLY) {
                query.append(" AND ").
                        append("group_id").
                        append(" IS NULL");
            }

            // Allowed organiser ids are listed comma-separated, in the same way as categories.
            if (who.groupRestriction == WhoFilterSettings.CONTACTS_ONLY) {
                query.append(" AND ").
                        append("organiserId").
                        append(" IN (");

                for (int i = 0; i < who.userIds.length; i++) {
                    query.append(who.userIds[i]);
                    if (i < who.userIds.length - 1) query.append(",");
                }
                query.append(")");
            }
        }

        return query.length() == 0 ? null : query.toString();
    }

    /**
     * Builds the server request from the what, when and who filters; the where filter takes no
     * part, and empty id lists are sent as null.
     */
    public FilteredEventRequestDTO getEventFilters()
    {
        List<Long> group_ids = new ArrayList<Long>();
        List<Long> contact_ids = new ArrayList<Long>();
        List<Long> beacon_ids = null;
        List<Long> category_ids = new ArrayList<Long>();
        String gender = null;
        int age_from = 18;
        int age_to = 99;
        Date begin_time;
        Date end_time;

        WhatFilterSettings what = loadWhatFilterSettings();
        WhenFilterSettings when = loadWhenFilterSettings();
        WhoFilterSettings who = loadWhoFilterSettings();

        // WHAT
        if (what.filterWhat && !ArrayUtils.isEmpty(what.categories)) {
            for (int i = 0; i < what.categories.length; i++) {
                category_ids.add(what.categories[i].getId());
            }
        }

        // WHEN
        long start, end;

        // Now mode asks for a one-hour window from the current time: 3600 seconds × 1000 puts end
        // 3,600,000 ms after start.
        if (when.showNow) {
            start = System.currentTimeMillis();
            end = start + Hours.ONE.toStandardSeconds().getSeconds() * 1000;
        } else {
            // Same clamping as in produceWhereQuery, so the window never starts in the past.
            start = Math.max(when.start, System.currentTimeMillis());
            end = when.end;
        }
        begin_time = new Date(start);
        end_time = new Date(end);

        // parse as UTC
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // WHO
        if (who.filterWho)
        {
            if (who.genderRestriction == WhoFilterSettings.MALE) {
                gender = "male";
            } else if (who.genderRestriction == WhoFilterSettings.FEMALE) {
                gender = "female";
            }

            // Without an age restriction the range stays at 18 to 99.
            age_from = who.restrictAge?who.ageFrom:age_from;
            age_to = who.restrictAge?who.ageTo:age_to;

            if (who.groupRestriction == WhoFilterSettings.NON_CONTACTS_ONLY) {
            }

            if (who.groupRestriction == WhoFilterSettings.CONTACTS_ONLY) {
                // get user ids persistent variable
                for (int i = 0; i < who.userIds.length; i++)
                {
                    contact_ids.add(who.userIds[i]);
                }
            }
        }

        return new FilteredEventRequestDTO(
                group_ids.size() > 0?group_ids:null,
                contact_ids.size() > 0?contact_ids:null,
                beacon_ids,
                category_ids.size() > 0?category_ids:null,
                begin_time,
                end_time,
                null,
                null,
                age_from,
                age_to);
    }

    /**
     * Copies every field and clones userIds, so the background save works on a snapshot.
     */
    public void saveWhoFilterAsync(WhoFilterSettings filter) {
        final WhoFilterSettings copy = new WhoFilterSettings();

        copy.filterWho = filter.filterWho;
        copy.restrictAge = filter.restrictAge;
        copy.ageFrom = filter.ageFrom;
        copy.ageTo = filter.ageTo;
        copy.groupRestriction = filter.groupRestriction;
        copy.genderRestriction = filter.genderRestriction;
        copy.userIds = Arrays.copyOf(filter.userIds, filter.userIds.length);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveWhoFilter(copy);
                return null;
            }
        }.execute();
    }

    /**
     * Copies the categories array before saving in the background; the records themselves are
     * shared.
     */
    public void saveWhatFilterAsync(WhatFilterSettings filter) {
        final WhatFilterSettings copy = new WhatFilterSettings();

        copy.filterWhat = filter.filterWhat;
        copy.categories = Arrays.copyOf(filter.categories, filter.categories.length);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveWhatFilter(copy);
                return null;
            }
        }.execute();
    }
}
