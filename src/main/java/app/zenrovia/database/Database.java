/*
 * Base for the table classes: keeps the open helper and Context that their queries and change
 * notifications use.
 */
package app.zenrovia.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public class Database {

    protected SQLiteOpenHelper dbHelper;
    protected Context context;

    public Database(Context context, SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.context = context;
    }

}
