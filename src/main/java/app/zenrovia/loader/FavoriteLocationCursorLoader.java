/*
 * Loads every favourite location from the local database and reloads when the observed cursor
 * reports a change.
 */
package app.zenrovia.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import app.zenrovia.database.DatabaseFactory;

public class FavoriteLocationCursorLoader extends CursorLoader {

    Loader.ForceLoadContentObserver contentObserver = new Loader.ForceLoadContentObserver();

    public FavoriteLocationCursorLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        cursor = DatabaseFactory.getFavoriteLocationDatabase(getContext()).getFavoriteLocations();
        // This makes the loader re-query when the favourite location data changes.
        cursor.registerContentObserver(contentObserver);
        return cursor;
    }

    /**
     * Only delegates to the superclass, so the behaviour is the standard CursorLoader reload.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }
}
