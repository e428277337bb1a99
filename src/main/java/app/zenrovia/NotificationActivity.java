/*
 * Shows stored notifications in an expandable sticky-header list. GenericCursorLoader gets its
 * cursor by calling a Callable that queries NotificationDatabase, and onLoadFinished wraps each
 * delivered cursor in a new NotificationAdapter and wires header taps to collapse and expand. Each
 * time the screen resumes, a background task marks all notifications read and calls notifyChange.
 * The custom action bar offers only a back button.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.zenrovia.adapter.NotificationAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.loader.GenericCursorLoader;

import butterknife.ButterKnife;
import butterknife.InjectView;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.concurrent.Callable;

/**
 * Display notifications for the user
 */
public class NotificationActivity  extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID_NOTIFICATIONS = 0;

    private ImageButton buttonBack;

    @InjectView(R.id.empty)
    TextView textEmpty;

    @InjectView(R.id.list_notifications)
    ExpandableStickyListHeadersListView notificationsStickyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // Registered before ButterKnife.inject; onLoadFinished uses textEmpty and the list, so
        // those fields must be bound before it runs.
        getLoaderManager().initLoader(LOADER_ID_NOTIFICATIONS, null, this);
        ButterKnife.inject(this);
        createMenu();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GenericCursorLoader(this, new Callable<Cursor>() {
            @Override
            public Cursor call() throws Exception {
                // The database is fetched from DatabaseFactory on every load, so each query runs
                // against whatever instance the factory currently returns.
                return DatabaseFactory.getNotificationDatabase(getApplicationContext()).getNotifications();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so notifications that arrive while the screen
        // is away are cleared when the user comes back.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final NotificationDatabase notifDb = DatabaseFactory.getNotificationDatabase(getApplicationContext());
                try {
                    // markAllRead comes before notifyChange, so listeners are told only after the
                    // rows have changed.
                    notifDb.markAllRead();
                    notifDb.notifyChange();
                } catch (SQLiteDatabaseLockedException ex) { Log.w("Notification Activity", "Not clearing notifications", ex); }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        textEmpty.setVisibility(View.INVISIBLE);
        // A new adapter is built for each cursor the loader delivers, rather than swapping the
        // cursor on the old one.
        final NotificationAdapter adapter = new NotificationAdapter(this, data);
        notificationsStickyList.setAdapter(adapter);

        notificationsStickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // Toggles by headerId: a collapsed section expands and an expanded one collapses,
                // whether or not the header is currently sticky.
                if (notificationsStickyList.isHeaderCollapsed(headerId)) {
                    notificationsStickyList.expand(headerId);
                } else {
                    notificationsStickyList.collapse(headerId);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void createMenu() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.notifications_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        // Looked up inside the custom layout set just above, so setCustomView must come first.
        buttonBack = (ImageButton) actionBar.getCustomView().findViewById(R.id.button_back);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Launches with no extras; the list always shows all notifications the database returns.
     */
    public static void start(Activity activity) {
        Intent i = new Intent(activity, NotificationActivity.class);
        activity.startActivity(i);
    }
}
