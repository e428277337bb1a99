/*
 * Loads the groups of the current account from the local group database, optionally filtered, and
 * reloads when the observed cursor changes.
 */
package app.zenrovia.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.tools.AccountUtils;

public class GroupCursorLoader extends CursorLoader {
    private final String filter;

    Loader<Cursor>.ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();

    public GroupCursorLoader(Context context, String filter) {
        super(context);
        this.filter = filter;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;

        // The account id is looked up on each load, not stored in the constructor.
        cursor = DatabaseFactory.getGroupDatabase(getContext()).getMyGroups(AccountUtils.getZenroviaAccountId(getContext()), this.filter);
        // The observer makes the loader re-run this query when the group data changes.
        cursor.registerContentObserver(contentObserver);
        return cursor;
    }
}
