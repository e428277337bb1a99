/*
 * Loads the current user's contacts through the user database's getContacts query with an optional
 * filter. The cursor is observed so that changes trigger a reload.
 */
package app.zenrovia.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.util.MyProfile;

public class PhoneContactsCursorLoader extends CursorLoader {
    private String filter;

    Loader<Cursor>.ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();

    public PhoneContactsCursorLoader(Context context, String filter) {
        super(context);
        this.filter = filter;
    }

    @Override
    public Cursor loadInBackground() {
        Context context = getContext();
        Cursor cursor = null;
        // The current user's id comes from MyProfile and is read again on every load.
        long myId = MyProfile.get(context).getId();
        cursor = DatabaseFactory.getUserDatabase(context).getContacts(myId, filter);
        // The observer reloads this query when the contact data behind the cursor changes.
        cursor.registerContentObserver(contentObserver);
        return cursor;
    }
}
