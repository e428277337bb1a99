/*
 * Caches the signed-in account's user record in a static field, guarded by a lock. get reuses the
 * cached record while its id matches the current account id. Otherwise it loads the row from the
 * user database, caches it and returns it. If there is no row, it returns null. reset drops the
 * cache so the next get reloads.
 */
package app.zenrovia.util;

import android.content.Context;
import android.database.Cursor;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.tools.AccountUtils;

public class MyProfile {
    private static UserDatabase.UserRecord instance;
    private static Object lock = new Object();

    public static UserDatabase.UserRecord get(Context context){
        Long ownId = AccountUtils.getZenroviaAccountId(context);
        synchronized (lock) {
            if (MyProfile.instance != null && MyProfile.instance.getId() == ownId) {
                return MyProfile.instance;
            }

            // The cursor is closed in finally, whether or not a row is found.
            Cursor c = DatabaseFactory.getUserDatabase(context).getUser(ownId);
            try {
                if (c.moveToFirst()) {
                    MyProfile.instance = UserDatabase.UserRecord.fromCursor(c);
                    return MyProfile.instance;
                }
            } finally {
                c.close();
            }

            return null;
        }
    }

    public static void reset() {
        synchronized (lock){
            MyProfile.instance = null;
        }
    }
}
