/*
 * Lists the events a given organiser has marked as availability that have not yet ended, and opens
 * an event's details when its row is tapped. start passes the organiser id as an extra, onCreate
 * forwards all extras as loader arguments, and onCreateLoader builds the query filter from them.
 */
package app.zenrovia;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.zenrovia.adapter.EventCursorAdapter;
import app.zenrovia.loader.EventCursorLoader;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

public class ChooseEventFromAvailabilityActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ORGANISER_ID = "organiser_id";
    private static final int    LOADER_ID_EVENTS = 0;

    @InjectView(R.id.list)
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; the platform rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_choose_event_from_availability);
        ButterKnife.inject(this);
        getLoaderManager().initLoader(LOADER_ID_EVENTS, getIntent().getExtras(), this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The row id from the adapter is passed on as the event id for the details screen.
                EventDetailsActivity.start(ChooseEventFromAvailabilityActivity.this, id);
            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The time cutoff is taken once, when the loader is created, so an event that ends while
        // the screen stays open is still listed.
        return new EventCursorLoader(this, "WHERE "
                + "organiserId = " + args.getLong(ORGANISER_ID) + " AND "
                + "is_availability = 1 " + " AND "
                + "end > " + System.currentTimeMillis(), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Each finished load installs a fresh adapter over the new cursor.
        listView.setAdapter(new EventCursorAdapter(this,data, R.layout.item_event_list));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public static void start(Context context, Long organiserId) {
        // Logs the analytics event, then stores the organiser id under the key that onCreateLoader
        // reads back from the loader arguments.
        FlurryAgent.logEvent("My Activities Clicked");
        Intent intent = new Intent(context, ChooseEventFromAvailabilityActivity.class);
        intent.putExtra(ORGANISER_ID, organiserId);
        context.startActivity(intent);
    }
}
