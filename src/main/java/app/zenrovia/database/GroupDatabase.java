/*
 * Stores groups and the membership rows that link users to them, and answers which groups a user
 * belongs to, shares with another user, or may invite someone into. A membership row holds a
 * MembershipState name as text, and several queries join both tables with an ON clause that keeps
 * only MEMBER rows. Join-table writes update the row for a (group, user) pair first and insert
 * only when nothing matched. Returned cursors are tagged with one shared notification URI, and
 * notifyChange fires it so observing cursors reload.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import app.zenrovia.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class GroupDatabase extends Database {

    public static final String TABLE_NAME = "zenrovia_group";
    public static final String JOIN_TABLE_NAME = "groups_users";
    public static final String ID = BaseColumns._ID;
    public static final String CREATOR_ID = "group_creator";
    public static final String NAME = "name";
    public static final String IS_PUBLIC = "is_public";
    public static final String ICON_URL = "icon_url";

    public static final String USER_JOIN_ID = "user_id";
    public static final String GROUP_JOIN_ID = "group_id";
    public static final String INVITER_JOIN_ID = "inviting_user_id";
    public static final String JOIN_STATE = "member_state";
    public static final String JOIN_INVITATION_ID = "invitation_id";

    public static final String WHERE_GROUP_JOIN_ID = GROUP_JOIN_ID + " = ?";

    /**
     * Only _id is qualified with the g alias because both tables have an _id column, which would
     * be ambiguous in the joined queries.
     */
    private static final String[] GROUP_PROJECTION = ArrayUtils.toArray(
            "g." + ID, CREATOR_ID, NAME, IS_PUBLIC, ICON_URL
    );

    /**
     * Serves only as a key that ties returned cursors to notifyChange; no provider is queried
     * through it.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + TABLE_NAME);

    public static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " (" + ID             + " INTEGER PRIMARY KEY, "
                    + CREATOR_ID    + " INTEGER, "
                    + IS_PUBLIC     + " INTEGER NOT NULL DEFAULT 0, "
                    + ICON_URL      + " TEXT, "
                    + NAME          + " TEXT NOT NULL"
                    + ");";

    /**
     * The unique (user, group) pair allows at most one membership row per user and group, whatever
     * its state. Because SQLite lets several NULLs share a UNIQUE column, rows without an
     * invitation id do not collide.
     */
    public static String CREATE_JOIN_TABLE =
            "CREATE TABLE " + JOIN_TABLE_NAME +
                    " (" + ID                   + " INTEGER PRIMARY KEY, " +
                    USER_JOIN_ID        + " INTEGER NOT NULL, " +
                    GROUP_JOIN_ID       + " INTEGER NOT NULL, "+
                    INVITER_JOIN_ID     + " INTEGER, "+
                    JOIN_STATE          + " TEXT NOT NULL, "+
                    JOIN_INVITATION_ID  + " INTEGER, " +
                    "FOREIGN KEY("      + USER_JOIN_ID     + ") REFERENCES zenrovia_user(_id), " +
                    "FOREIGN KEY("      + GROUP_JOIN_ID    + ") REFERENCES " + TABLE_NAME + "(" + ID + "), " +
                    "FOREIGN KEY("      + INVITER_JOIN_ID  + ") REFERENCES zenrovia_user(_id), " +
                    "UNIQUE ("          + JOIN_INVITATION_ID + "), " +
                    "UNIQUE ("          + USER_JOIN_ID + ", " + GROUP_JOIN_ID + ")" +
                    ");";


    /**
     * The enum name is stored as text in member_state, so renaming a constant leaves existing rows
     * unmatched by the queries here.
     */
    public enum MembershipState { INVITED, MEMBER, DECLINED }

    public GroupDatabase(Context context, SQLiteOpenHelper dbHelper) {
        super(context, dbHelper);
    }

    /**
     * Returns every group row, whether or not any user is a member.
     */
    public Cursor getGroups() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * Returns the membership row, not the group row, for this invitation id. The unique constraint
     * allows at most one such row.
     */
    public Cursor getGroupsByInvitationId(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Log.d("RAINBOW", "join id in db:" + id);
        Cursor c = db.query(JOIN_TABLE_NAME, null, JOIN_INVITATION_ID + " = " + id, null, null, null, null);

        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * True when the membership table has any row, in any state, for any user.
     */
    public boolean hasGroups() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(JOIN_TABLE_NAME, null, null, null, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Invited and declined rows drop out in the ON clause, so only groups where the user is a
     * MEMBER come back. The unique pair allows at most one row per group.
     */
    public Cursor getGroups(long userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME + " g JOIN " + JOIN_TABLE_NAME + " u ON (g." + GroupDatabase.ID + " = u." + GROUP_JOIN_ID
                + " AND u." + JOIN_STATE + " = '" + MembershipState.MEMBER.name() + "')");
        queryBuilder.appendWhere("u." + USER_JOIN_ID + " = " + userId);
        Cursor c = queryBuilder.query(db, GROUP_PROJECTION, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    public Cursor getGroupsInCommon(long otherUserId, long myUserId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        List<String> myGroupsIds = new ArrayList<>();

        Cursor myGroups = getGroups(myUserId);
        if (myGroups.moveToFirst()) {
            for (int i = 0; i < myGroups.getCount(); i++) {
                // The g._id projection column is reported under the bare name _id, so it is found
                // by ID.
                String groupId = myGroups.getString(myGroups.getColumnIndexOrThrow(ID));
                myGroupsIds.add(groupId);
                myGroups.moveToNext();
            }
            myGroups.close();

            queryBuilder.setTables(TABLE_NAME + " g JOIN " + JOIN_TABLE_NAME + " u ON (g." + GroupDatabase.ID + " = u." + GROUP_JOIN_ID
                    + " AND u." + JOIN_STATE + " = '" + MembershipState.MEMBER.name() + "')");
            // group_id needs no alias because only the membership table has that column.
            queryBuilder.appendWhere("u." + USER_JOIN_ID + " = " + otherUserId + " AND " + GROUP_JOIN_ID + " IN (" + TextUtils.join(", ", myGroupsIds) + ")");
            Cursor c = queryBuilder.query(db, GROUP_PROJECTION, null, null, null, null, null);
            c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);

            return c;
        } else {
            myGroups.close();
        }


        return null;
    }

    /**
     * Like getGroups(long), but keeps only groups flagged public (is_public = 1).
     */
    public Cursor getPublicGroups(long userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME + " g JOIN " + JOIN_TABLE_NAME + " u ON (g." + GroupDatabase.ID + " = u." + GROUP_JOIN_ID
            + " AND u." + JOIN_STATE + " = '" + MembershipState.MEMBER.name() + "')");
        queryBuilder.appendWhere("u." + USER_JOIN_ID + " = " + userId + " AND g." + IS_PUBLIC + " = 1");
        Cursor c = queryBuilder.query(db, GROUP_PROJECTION, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * Keeps groups the user created, plus public groups the user belongs to, then drops any group
     * where the invitee already has a membership row in any state, declined included. Because of
     * the inner join, a group with no MEMBER rows never appears, even for its creator.
     */
    public Cursor getGroupsWithInvitePermission(long userId, long userIdToInvite) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME + " g JOIN " + JOIN_TABLE_NAME + " u ON (g." + GroupDatabase.ID + " = u." + GROUP_JOIN_ID
                + " AND u." + JOIN_STATE + " = '" + MembershipState.MEMBER.name() + "')");
        queryBuilder.appendWhere("(g." + CREATOR_ID + " = " + userId + " OR (u." + USER_JOIN_ID + " = " + userId + " AND g." + IS_PUBLIC + " = 1))" +
                " AND NOT EXISTS (SELECT 1 FROM " + JOIN_TABLE_NAME + " WHERE " + GROUP_JOIN_ID + " = g." + ID + " AND " + USER_JOIN_ID + " = " + userIdToInvite + ")");
        // A created group joins once with each of its member rows, so without DISTINCT it would
        // repeat once per member.
        queryBuilder.setDistinct(true);
        Cursor c = queryBuilder.query(db, GROUP_PROJECTION, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * Same creator-or-public-member rule as the overload above, without excluding an invitee.
     */
    public Cursor getGroupsWithInvitePermission(long userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME + " g JOIN " + JOIN_TABLE_NAME + " u ON (g." + GroupDatabase.ID + " = u." + GROUP_JOIN_ID
                + " AND u." + JOIN_STATE + " = '" + MembershipState.MEMBER.name() + "')");
        queryBuilder.appendWhere("(g." + CREATOR_ID + " = " + userId + " OR (u." + USER_JOIN_ID + " = " + userId + " AND g." + IS_PUBLIC + " = 1))");
        queryBuilder.setDistinct(true);
        Cursor c = queryBuilder.query(db, GROUP_PROJECTION, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * Updates the row for the pair first and inserts only when no row matched. The returned row id
     * exists only on insert; an update returns -1. For example, a user invited to group 2 has that
     * row switched to MEMBER, and -1 comes back. Inviter and invitation columns are not in the
     * values, so an update keeps them.
     */
    public long addUserToGroup(long userId, long groupId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_JOIN_ID, userId);
        values.put(GROUP_JOIN_ID, groupId);
        values.put(JOIN_STATE, MembershipState.MEMBER.name());
        long updatedRows = db.update(GroupDatabase.JOIN_TABLE_NAME, values, GroupDatabase.GROUP_JOIN_ID + " = ? AND " + GroupDatabase.USER_JOIN_ID + " = ?", ArrayUtils.toArray(String.valueOf(groupId), String.valueOf(userId)));

        if (updatedRows == 0) {
            return db.insertOrThrow(GroupDatabase.JOIN_TABLE_NAME, null, values);
        }
        // an existing row was updated, so no new row id
        return -1;

    }

    /**
     * Same update-then-insert as addUserToGroup, but the row for the pair, whatever its state, is
     * set to INVITED with the new inviter and invitation id. An invitation id already held by
     * another pair makes the update or insert fail on the unique constraint.
     */
    public long addGroupInvitation(long invitationId, long userId, long groupId, long inviterUserId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(JOIN_INVITATION_ID, invitationId);
        values.put(USER_JOIN_ID, userId);
        values.put(GROUP_JOIN_ID, groupId);
        values.put(INVITER_JOIN_ID, inviterUserId);
        values.put(JOIN_STATE, MembershipState.INVITED.name());
        long updatedRows = db.update(GroupDatabase.JOIN_TABLE_NAME, values, GroupDatabase.GROUP_JOIN_ID + " = ? AND " + GroupDatabase.USER_JOIN_ID + " = ?", ArrayUtils.toArray(String.valueOf(groupId), String.valueOf(userId)));

        if (updatedRows == 0) {
            return db.insertOrThrow(GroupDatabase.JOIN_TABLE_NAME, null, values);
        }
        // an existing row was updated, so no new row id
        return -1;
    }


    /**
     * None of the write methods here fire this themselves, so callers invoke it after writing to
     * refresh observing cursors.
     */
    public void notifyChange() {
        context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }

    /**
     * Upserts by record id: it updates the matching row, or inserts when none matched. The insert
     * returns the new row id, or -1 on failure because plain insert does not throw. A null id
     * builds the clause "_id = null", which matches nothing, so the insert runs and SQLite assigns
     * a new id. ContentValues stores the boolean as 1 or 0, which fromCursor compares with 1.
     */
    public long insertOrUpdate(GroupRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, record.getId());
        values.put(NAME, record.getName());
        values.put(CREATOR_ID, record.getCreatorId());
        values.put(IS_PUBLIC, record.isPublic());
        values.put(ICON_URL, record.getIconUrl());
        long updatedRows = db.update(TABLE_NAME, values, ID + " = " + record.getId(), null);

        if (updatedRows == 0) {
            return db.insert(GroupDatabase.TABLE_NAME, null, values);
        }
        return record.getId();
    }

    /**
     * Only the state changes. An unknown invitation id matches no row and is silently ignored, and
     * the same holds for declineInvitation.
     */
    public void acceptInvitation(long invitationId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(JOIN_STATE, MembershipState.MEMBER.name());
        db.update(JOIN_TABLE_NAME, values, JOIN_INVITATION_ID + "=" + invitationId, null);
    }

    public void declineInvitation(long invitationId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(JOIN_STATE, MembershipState.DECLINED.name());
        db.update(JOIN_TABLE_NAME, values, JOIN_INVITATION_ID + "=" + invitationId, null);
    }

    /**
     * Looks up one membership row by its own _id, not by group id, and the cursor gets no
     * notification URI.
     */
    public Cursor getJoin(long groupJoinId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(JOIN_TABLE_NAME, null, ID + " = " + groupJoinId, null, null, null, null);
        return c;
    }

    /**
     * Holds one group row. equals and hashCode leave out iconUrl, so two records that differ only
     * in icon are equal.
     */
    public static class GroupRecord {
        private Long id;
        private String name;
        private String iconUrl;
        private long creatorId;
        private boolean isPublic;

        /**
         * Reads the row the cursor is already on; the caller must position it. Each of the five
         * columns must be present, or getColumnIndexOrThrow throws. isPublic is true only for the
         * value 1.
         */
        public static GroupRecord fromCursor(Cursor cursor) {
            GroupRecord group = new GroupRecord();
            group.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            group.name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
            group.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow(ICON_URL));
            group.isPublic = cursor.getInt(cursor.getColumnIndexOrThrow(IS_PUBLIC)) == 1;
            group.creatorId = cursor.getLong(cursor.getColumnIndexOrThrow(CREATOR_ID));
            return group;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isPublic() {
            return isPublic;
        }

        public void setPublic(boolean aPublic) {
            isPublic = aPublic;
        }

        public long getCreatorId() {
            return creatorId;
        }

        /**
         * Returns the localized public or private label chosen by isPublic.
         */
        public String getPublicPrivate(Context context) {
            return isPublic ? context.getResources().getString(R.string.group_database_public_group) : context.getResources().getString(R.string.group_database_private_group);
        }

        public void setCreatorId(long creatorId) {
            this.creatorId = creatorId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupRecord that = (GroupRecord) o;

            if (creatorId != that.creatorId) return false;
            if (isPublic != that.isPublic) return false;
            if (id != null ? !id.equals(that.id) : that.id != null) return false;
            return name != null ? name.equals(that.name) : that.name == null;

        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (isPublic ? 1 : 0);
            // Folds the 64-bit creator id into an int by XOR-ing its upper and lower halves, as
            // Long.hashCode does.
            result = 31 * result + (int) (creatorId ^ (creatorId >>> 32));
            return result;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }
    }

    /**
     * Returns null when no group with this id is stored.
     */
    public static GroupRecord getGroup(Context context, long id) {
        // Gets its instance from DatabaseFactory and closes the cursor in finally, even when
        // fromCursor throws.
        GroupDatabase db = DatabaseFactory.getGroupDatabase(context);
        Cursor c = db.getGroupById(id);
        try {
            return c.moveToFirst() ? GroupRecord.fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    private Cursor getGroupById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(GroupDatabase.TABLE_NAME, null, GroupDatabase.ID + " = " + id, null, null, null, null);
    }

    /**
     * Counts rows in the MEMBER or INVITED state; the unique pair keeps the count at 0 or 1, so
     * DECLINED or absent gives false.
     */
    public boolean isInvitedOrMember(Long userId, Long groupId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(JOIN_TABLE_NAME, null, USER_JOIN_ID + " = " + userId + " AND " + GROUP_JOIN_ID + " = " + groupId + " AND ((" + JOIN_STATE + " = 'MEMBER' ) OR (" + JOIN_STATE + " = 'INVITED'))", null, null, null, null);
        try {
            return c.getCount() == 1;
        } finally {
            c.close();
        }
    }

    /**
     * A non-empty filter is wrapped in % and escaped as a SQL literal, so it matches anywhere in
     * the name; "ab" matches "Crab club". A null or empty filter lists all the user's member
     * groups.
     */
    public Cursor getGroups(Long userId, String filter) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME + " g JOIN " + JOIN_TABLE_NAME + " u ON (g." + GroupDatabase.ID + " = u." + GROUP_JOIN_ID
                + " AND u." + JOIN_STATE + " = '" + MembershipState.MEMBER.name() + "')");
        queryBuilder.appendWhere("u." + USER_JOIN_ID + " = " + userId + (TextUtils.isEmpty(filter) ? "" : (" AND g." + NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%" + filter + "%"))));
        Cursor c = queryBuilder.query(db, GROUP_PROJECTION, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * Queries only the group table, with no join, so an empty filter returns every stored group.
     */
    public Cursor getMyGroups(Long userId, String filter) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME + " g ");
        if (!TextUtils.isEmpty(filter)) queryBuilder.appendWhere(NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%" + filter + "%"));
        Cursor c = queryBuilder.query(db, GROUP_PROJECTION, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }

    /**
     * getNext returns null once the cursor passes its last row, and that null ends iteration.
     */
    public static class Reader extends CursorReader<GroupDatabase.GroupRecord> {
        public Reader(Cursor cursor) {
            super(cursor);
        }

        @Override
        public GroupDatabase.GroupRecord getNext() {
            if (!cursor.moveToNext()) return null;
            return GroupRecord.fromCursor(cursor);
        }
    }

    /**
     * Binds the id as a query argument and only checks whether a row exists.
     */
    public boolean groupExists(Long groupId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + ID + " = ?", ArrayUtils.toArray(String.valueOf(groupId)));
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Unlike isInvitedOrMember, only the MEMBER state counts.
     */
    public boolean isMember(long userId, Long groupId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(JOIN_TABLE_NAME, null, USER_JOIN_ID + " = " + userId + " AND " + GROUP_JOIN_ID + " = " + groupId + " AND " + JOIN_STATE + " = '" + MembershipState.MEMBER.name() + "'", null, null, null, null);
        try {
            return c.getCount() == 1;
        } finally {
            c.close();
        }
    }

    /**
     * Returns every row of the group table, tagged with the shared notification URI.
     */
    public Cursor getGroupMembers() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
        return c;
    }
}
