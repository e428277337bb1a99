/*
 * Builds, once per process, one SQLiteOpenHelper for zenrovia.db and every table object around it,
 * so all tables share one database connection. The static getters create the singleton under a
 * lock on first use. The helper creates and seeds the tables on first open and enables foreign
 * keys on each open. On a version change it drops the tables and rebuilds them empty. executeInTx,
 * getDb, retryOnLocked, wipeAll and close all work against that same helper.
 */
package app.zenrovia.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.zenrovia.util.MyProfile;

import java.util.concurrent.Callable;

public class DatabaseFactory {

    /**
     * Raising this number makes onUpgrade run on existing installs, which discards all stored
     * rows.
     */
    private static final int DB_VERSION = 16;
    private static final String DB_NAME = "zenrovia.db";

    private final OpenHelper dbHelper;

    private final CategoryDatabase categoryDatabase;
    private final EventDatabase eventDatabase;
    private final UserDatabase userDatabase;
    private final GroupDatabase groupDatabase;
    private final FavoriteLocationDatabase favoriteLocationDatabase;
    private final InvitationDatabase invitationDatabase;
    private final ActivityApplicationDatabase activityApplicationDatabase;
    private final ActivityInvitationDatabase activityInvitationDatabase;
    private final ContactInvitationDatabase contactInvitationDatabase;
    private final NotificationDatabase notificationDatabase;
    private final ChatDatabase chatDatabase;
    private final EventParticipantsDatabase eventParticipantsDatabase;
    private final ContactsLocationDatabase contactsLocationDatabase;
    private final RatingsDatabase ratingsDatabase;

    private Context context;
    private static DatabaseFactory instance;
    /**
     * Guards creation and reset of instance; getInstance and wipeAll both hold it, so a wipe
     * cannot interleave with first creation.
     */
    private static final Object lock = new Object();

    public static DatabaseFactory getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new DatabaseFactory(context);
            }
            return instance;
        }
    }

    public static EventDatabase getEventDatabase(Context context) {
        return getInstance(context).eventDatabase;
    }

    public static FavoriteLocationDatabase getFavoriteLocationDatabase(Context context) {
        return getInstance(context).favoriteLocationDatabase;
    }

    public static UserDatabase getUserDatabase(Context context) {
        return getInstance(context).userDatabase;
    }

    public static GroupDatabase getGroupDatabase(Context context) {
        return getInstance(context).groupDatabase;
    }

    public static InvitationDatabase getInvitationDatabase(Context context) {
        return getInstance(context).invitationDatabase;
    }

    public static ActivityApplicationDatabase getActivityApplicationDatabase(Context context) {
        return getInstance(context).activityApplicationDatabase;
    }

    public static ActivityInvitationDatabase getActivityInvitationDatabase(Context context) {
        return getInstance(context).activityInvitationDatabase;
    }

    public static ContactInvitationDatabase getContactInvitationDatabase(Context context) {
        return getInstance(context).contactInvitationDatabase;
    }


    public static CategoryDatabase getCategoryDatabase(Context context) {
        return getInstance(context).categoryDatabase;
    }

    public static NotificationDatabase getNotificationDatabase(Context context) {
        return getInstance(context).notificationDatabase;
    }

    public static EventParticipantsDatabase getEventParticipantsDatabase(Context context) {
        return getInstance(context).eventParticipantsDatabase;
    }

    public static ContactsLocationDatabase getContactsLocationDatabase(Context context) {
        return getInstance(context).contactsLocationDatabase;
    }

    public static RatingsDatabase getRatingsDatabase(Context context) {
        return getInstance(context).ratingsDatabase;
    }

    public static ChatDatabase getChatDatabase(Context context) {
        return getInstance(context).chatDatabase;
    }

    private DatabaseFactory(Context _context) {
        // Keeps the application context so the singleton does not hold on to whatever Activity or
        // Service first asked for it.
        context = _context.getApplicationContext();
        // Every table object gets this same helper, which is what lets executeInTx wrap calls on
        // several tables in one transaction.
        dbHelper = new OpenHelper(context, DB_NAME, null, DB_VERSION);
        categoryDatabase = new CategoryDatabase(context, dbHelper);
        eventDatabase = new EventDatabase(context, dbHelper);
        userDatabase = new UserDatabase(context, dbHelper);
        groupDatabase = new GroupDatabase(context, dbHelper);
        favoriteLocationDatabase = new FavoriteLocationDatabase(context, dbHelper);
        invitationDatabase = new InvitationDatabase(context, dbHelper);
        activityApplicationDatabase = new ActivityApplicationDatabase(context, dbHelper);
        activityInvitationDatabase = new ActivityInvitationDatabase(context, dbHelper);
        contactInvitationDatabase = new ContactInvitationDatabase(context, dbHelper);
        notificationDatabase = new NotificationDatabase(context, dbHelper);
        chatDatabase = new ChatDatabase(context, dbHelper);
        eventParticipantsDatabase = new EventParticipantsDatabase(context, dbHelper);
        contactsLocationDatabase = new ContactsLocationDatabase(context, dbHelper);
        ratingsDatabase = new RatingsDatabase(context, dbHelper);
    }

    /**
     * Runs the callable inside a non-exclusive transaction on the shared writable database. The
     * transaction commits only when the callable returns normally. If it throws, endTransaction
     * rolls back and the exception reaches the caller. Work inside must go through the table
     * classes or getDb so it runs on this same connection.
     */
    public static <T> T executeInTx(Context context, Callable<T> callable) throws Exception {
        DatabaseFactory dbFactory = getInstance(context);
        SQLiteDatabase db = dbFactory.dbHelper.getWritableDatabase();
        T returnValue;
        db.beginTransactionNonExclusive();
        try {
            returnValue = callable.call();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return returnValue;
    }

    /**
     * Returns the same writable database object that the table classes use through the shared
     * helper.
     */
    public static SQLiteDatabase getDb(Context context) {
        DatabaseFactory dbFactory = getInstance(context);
        return dbFactory.dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper, deletes the database file and clears the singleton, all under the lock.
     * The next getInstance then builds a new helper, and onCreate recreates the tables. Table
     * objects fetched earlier keep the old helper.
     */
    public static void wipeAll(Context context) {
        synchronized (lock) {
            DatabaseFactory dbFactory = DatabaseFactory.getInstance(context);
            dbFactory.dbHelper.close();
            context.deleteDatabase(DB_NAME);
            instance = null;
        }
    }

    /**
     * Closes the connection but keeps the singleton; SQLiteOpenHelper reopens the file on the next
     * getReadableDatabase or getWritableDatabase call. Unlike wipeAll, this runs without the lock.
     */
    public static void close() {
        if (instance != null) {
            instance.dbHelper.close();
        }
    }

    /**
     * Execute a runnable, retry until we no longer get a SQLiteDatabaseLockedException.
     */
    public static void retryOnLocked(Runnable runnable) {
        // Retries with no upper bound, pausing 100 ms after each lock failure. Any other exception
        // leaves the loop, and an interrupt during the pause is swallowed so retrying continues.
        boolean isLocked;
        do {
            isLocked = false;
            try {
                runnable.run();
            } catch (SQLiteDatabaseLockedException exception) {
                isLocked = true;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {

                }
            }
        } while (isLocked);
    }

    /**
     * As an inner class it reads the factory's application context when seeding categories.
     */
    private class OpenHelper extends SQLiteOpenHelper {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, errorHandler);
        }

        private OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All tables are created in one transaction, and categories and event states are
            // seeded right after their own tables exist.
            db.beginTransactionNonExclusive();
            db.execSQL(CategoryDatabase.CREATE_TABLE);
            CategoryDatabase.insertPredefinedCategories(db, context);

            db.execSQL(EventStateDatabase.CREATE_TABLE);
            EventStateDatabase.insertPredefinedEventStates(db);

            db.execSQL(EventDatabase.CREATE_TABLE);
            db.execSQL(UserDatabase.CREATE_TABLE);
            db.execSQL(GroupDatabase.CREATE_TABLE);
            db.execSQL(GroupDatabase.CREATE_JOIN_TABLE);
            db.execSQL(FavoriteLocationDatabase.CREATE_TABLE);
            db.execSQL(InvitationDatabase.CREATE_TABLE);
            db.execSQL(ActivityApplicationDatabase.CREATE_TABLE);
            db.execSQL(ActivityInvitationDatabase.CREATE_TABLE);
            db.execSQL(ContactInvitationDatabase.CREATE_TABLE);
            db.execSQL(NotificationDatabase.CREATE_TABLE);
            db.execSQL(ChatDatabase.CREATE_TABLE);
            db.execSQL(EventParticipantsDatabase.CREATE_TABLE);
            db.execSQL(ContactsLocationDatabase.CREATE_TABLE);
            db.execSQL(RatingsDatabase.CREATE_TABLE);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        private void enableForeignKeys(SQLiteDatabase db) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                db.setForeignKeyConstraintsEnabled(true);
            } else {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            enableForeignKeys(db);
            db.execSQL("PRAGMA recursive_triggers=OFF;");
        }

        /**
         * Any version change, whatever oldVersion is, drops the tables and rebuilds them empty
         * through onCreate after MyProfile.reset; no rows are migrated.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MyProfile.reset();
            db.execSQL(("DROP TABLE IF EXISTS ratings"));
            db.execSQL(("DROP TABLE IF EXISTS " + ContactsLocationDatabase.TABLE_NAME));
            db.execSQL(("DROP TABLE IF EXISTS " + EventParticipantsDatabase.TABLE_NAME));
            db.execSQL(("DROP TABLE IF EXISTS chat_messages"));
            db.execSQL(("DROP TABLE IF EXISTS notification"));
            db.execSQL(("DROP TABLE IF EXISTS favorite_location"));
            db.execSQL(("DROP TABLE IF EXISTS invitation"));
            db.execSQL(("DROP TABLE IF EXISTS activity_application"));
            db.execSQL(("DROP TABLE IF EXISTS activity_invitation"));
            db.execSQL(("DROP TABLE IF EXISTS " + ContactInvitationDatabase.TABLE_NAME));
            db.execSQL(("DROP TABLE IF EXISTS event"));
            db.execSQL(("DROP TABLE IF EXISTS event_state"));
            db.execSQL(("DROP TABLE IF EXISTS groups_users"));
            db.execSQL(("DROP TABLE IF EXISTS zenrovia_group"));
            db.execSQL(("DROP TABLE IF EXISTS category"));
            db.execSQL(("DROP TABLE IF EXISTS zenrovia_user"));
            onCreate(db);
        }
    }

}
