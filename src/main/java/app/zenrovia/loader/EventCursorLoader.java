/*
 * Loads events from the local event database, using a caller-supplied where filter and join
 * clause. It observes the cursor so that changes trigger a reload.
 */
package app.zenrovia.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import app.zenrovia.database.DatabaseFactory;

public class EventCursorLoader extends CursorLoader {

    private String filter;
    private String joinStatement;

    Loader.ForceLoadContentObserver contentObserver = new Loader.ForceLoadContentObserver();

    public EventCursorLoader(Context context, String whereFilter, String joinStatement) {
        super(context);
        this.filter = whereFilter;
        this.joinStatement = joinStatement;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        // Both strings are passed through unchanged; the loader adds no clauses of its own.
        cursor = DatabaseFactory.getEventDatabase(getContext()).getEvents(filter, joinStatement);
        // Without this observer, changes to the data would not reach the UI until the next
        // explicit load.
        cursor.registerContentObserver(contentObserver);
        return cursor;
    }
}
