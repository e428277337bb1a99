package app.zenrovia.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider the sync adapter is registered for. The synced data lives in the app's own
 * databases (see DatabaseFactory), which are read and written directly, so this provider holds
 * nothing and answers no queries.
 */
public class ZenroviaProvider extends ContentProvider {
    /**
     * Must match the authority declared for this provider in the manifest, or the sync adapter has
     * nothing to bind to.
     */
    private static final String AUTHORITY = "app.zenrovia.provider";

    public static String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        // Reports a successful start; there is nothing to open.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null tells callers there is no data for any uri.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // No uri resolves to data, so there is no MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored, so no uri is returned.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // 0 rows are touched by delete or update.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
