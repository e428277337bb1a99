/*
 * Loads the signed-in user's contacts, optionally filtered, from the local user database on a
 * loader thread. It watches the returned cursor so that changes to the data trigger a reload.
 */
package app.zenrovia.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.util.MyProfile;

public class ContactsCursorLoader extends CursorLoader {
    private String filter;

    /**
     * ForceLoadContentObserver calls onContentChanged, which makes the loader load again while it
     * is started.
     */
    Loader<Cursor>.ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();

    public ContactsCursorLoader(Context context, String filter) {
        super(context);
        this.filter = filter;
    }

    @Override
    public Cursor loadInBackground() {
        Context context = getContext();
        Cursor cursor = null;
        // The current user's id is read again on every load.
        long myId = MyProfile.get(context).getId();
        cursor = DatabaseFactory.getUserDatabase(context).getMyContacts(myId, filter);
        // Registered before returning, so changes to the data behind this cursor cause a fresh
        // query.
        cursor.registerContentObserver(contentObserver);
        return cursor;
    }
}
