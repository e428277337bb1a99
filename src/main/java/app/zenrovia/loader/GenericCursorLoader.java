/*
 * Cursor loader whose query is supplied as a Callable, so callers can load any cursor without
 * writing their own subclass. It also registers the content observer that triggers reloads.
 */
package app.zenrovia.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.util.Log;

import java.util.concurrent.Callable;

public class GenericCursorLoader extends CursorLoader {
    private static final String TAG = GenericCursorLoader.class.getSimpleName();

    Loader<Cursor>.ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();
    private Callable<Cursor> callable;

    public GenericCursorLoader(Context context, Callable<Cursor> callable) {
        super(context);
        this.callable = callable;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        // Any exception from the callable is logged and null is returned. A null cursor makes the
        // registration call throw, which this catch also handles. If registration fails, the
        // cursor from the callable is still returned, but without an observer.
        try {
            cursor = callable.call();
            cursor.registerContentObserver(contentObserver);
        } catch (Exception e) {
            Log.e(TAG, "Error while loading Cursor", e);
        }
        return cursor;
    }
}
