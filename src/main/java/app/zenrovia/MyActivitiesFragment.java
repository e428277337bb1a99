/*
 * Shows the events the user has joined or asked to join in a sticky-header list, filled from the
 * local event database through a cursor loader. On every resume a background task fetches these
 * events from the server and writes their organizers and the events, each with a participating or
 * pending state, into the local databases, then signals the event database change and restarts the
 * loader. The loader's filter comes from the fragment arguments or, when none is given, from the
 * saved filter preferences. Action bar items switch between list and map mode, add an event, and
 * are shown according to the mode and to whether the filter bar is shown.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.adapter.StreamAdapterProvider;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.eventwizard.AddEventActivity;
import app.zenrovia.loader.EventCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.MyEventsDetailedDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.util.FilterPreferenceManager;

import butterknife.ButterKnife;
import butterknife.InjectView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Two types of viewModes are supported: LIST and MAP. The user can switch between them
 * by pressing the map and list icon in the Action Bar
 */
public class MyActivitiesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {

    private static final String ARG_LIST_ITEM_LAYOUT = "list_item_layout_id";
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Stored as the negation of the showFilterBar flag passed to newInstance; onPrepareOptionsMenu
     * negates it again to decide whether this is the home screen.
     */
    private static final String ARG_HIDE_FILTER_BAR = "hide_filter_bar";
    private static final String ARG_FILTER = "filter";

    private static final int LOADER_ID_EVENTS = 0;

    /**
     * Values of viewMode; MAP hides the list by fading it to transparent in showOnMap.
     */
    private static final int LIST = 0;
    private static final int MAP = 1;

    private static final String STATE_VIEW_MODE = "state_view_mode";

    /**
     * Set in onAttach; the host must be a MainActivity.
     */
    private MainActivity activity;

    @InjectView(R.id.list_my_events)
    StickyListHeadersListView listView;
    @InjectView(R.id.text_hint_no_events)
    TextView hintNoEventsText;

    private StreamAdapterProvider adapterProvider;

    private int viewMode = LIST;
    /**
     * Latest cursor delivered by the loader, also handed to adapterProvider.
     */
    private Cursor eventCursor;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static MyActivitiesFragment newInstance(int sectionNumber, String filter, boolean showFilterBar, int listItemLayout) {
        // Example: newInstance(2, null, true, layout) stores hide_filter_bar=false and no filter,
        // so the loader falls back to the saved filter preferences and the add-event action is
        // shown.
        MyActivitiesFragment fragment = new MyActivitiesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_FILTER, filter);
        args.putBoolean(ARG_HIDE_FILTER_BAR, !showFilterBar);
        args.putInt(ARG_LIST_ITEM_LAYOUT, listItemLayout);
        fragment.setArguments(args);
        return fragment;
    }

    public MyActivitiesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Falls back to LIST when the bundle lacks the key.
            viewMode = savedInstanceState.getInt(STATE_VIEW_MODE, LIST);
        }
        // Needs the arguments set by newInstance; without them getArguments() is null and this
        // call throws.
        adapterProvider = new StreamAdapterProvider(getActivity(), getArguments().getInt(ARG_LIST_ITEM_LAYOUT));
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_my_events, container, false);
        ButterKnife.inject(this, rootView);
        // initLoader reuses a loader with this id if one exists and otherwise calls
        // onCreateLoader; onLoadFinished needs the views injected on the line above.
        getLoaderManager().initLoader(LOADER_ID_EVENTS, bundle, this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainActivity; the section number
        // comes from the arguments set by newInstance.
        this.activity = (MainActivity) activity;
        this.activity.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshEvents(getActivity());
        // restartLoader drops the old loader and builds a new one through onCreateLoader, so the
        // filter preferences are read again on every resume.
        getLoaderManager().restartLoader(LOADER_ID_EVENTS, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String filter = null;
        String joinStatement = null;
        if (getArguments() != null) {
            filter = getArguments().getString(ARG_FILTER);
        }
        // An explicit filter argument wins; only without one are the where clause and join taken
        // from the preferences, so joinStatement stays null whenever a filter argument is given.
        if (filter == null) {
            FilterPreferenceManager filterPreferenceManager = FilterPreferenceManager.getInstance(getActivity());
            filter = filterPreferenceManager.produceWhereQuery();
            joinStatement = filterPreferenceManager.produceJoinStatement();
        }
        switch (id) {
            case LOADER_ID_EVENTS:
                return new EventCursorLoader(getActivity(), filter, joinStatement);
        }
        // Reached for any id other than LOADER_ID_EVENTS.
        throw new IllegalArgumentException("Not my Loader!");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        eventCursor = data;
        adapterProvider.setListCursor(eventCursor);
        // update the cursor in the adapter
        ListAdapter adapter = listView.getAdapter();
        // On the first load there is no cursor adapter yet, so the provider's list adapter is
        // installed; later loads use swapCursor, which, unlike changeCursor, does not close the
        // old cursor.
        if (adapter != null && adapter instanceof CursorAdapter) {
            ((CursorAdapter) adapter).swapCursor(data);
        } else {
            listView.setAdapter(adapterProvider.getMyEventsListAdapter());
        }
        // The listener is set again on every load; the row id it receives from the adapter is
        // passed as the event id to the details screen.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MyEventDetailsActivity.start(getActivity(), id);
        });

        // show the hint if there are no entries
        hintNoEventsText.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stream, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // True when showFilterBar was true in newInstance.
        boolean isHomeScreen = !getArguments().getBoolean(ARG_HIDE_FILTER_BAR);
        // Only the switch to the other mode is shown: the map action in LIST mode, the list action
        // in MAP mode.
        menu.findItem(R.id.action_list).setVisible(viewMode == MAP);
        menu.findItem(R.id.action_map).setVisible(viewMode == LIST);
        menu.findItem(R.id.action_add_event).setVisible(isHomeScreen);

        // hide the view mode switches outside the home screen
        if (!isHomeScreen) {
            // Overrides the two settings above so neither switch appears when the filter bar is
            // hidden.
            menu.findItem(R.id.action_map).setVisible(false);
            menu.findItem(R.id.action_list).setVisible(false);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_event:
                Intent addEventIntent = new Intent(getActivity(), AddEventActivity.class);
                startActivity(addEventIntent);
                break;
            case R.id.action_map:
                showOnMap(true);
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again so the visible switch
                // follows the new viewMode.
                this.getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_list:
                showOnMap(false);
                this.getActivity().invalidateOptionsMenu();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public void showOnMap(boolean show) {
        viewMode = show ? MAP : LIST;
        // Changes alpha only; the list stays laid out and still receives touches while
        // transparent.
        listView.animate().alpha(show ? 0 : 1);
    }

    private void initializeMap() {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void refreshEvents(Context context) {
        // Runs on the thread pool executor rather than the default serial one, so it may overlap
        // other AsyncTasks; each resume starts a new task.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any exception from the network or database calls ends the whole sync at the
                    // catch below; events stored before the failure stay stored and notifyChange
                    // is skipped.
                    ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);
                    // get the events the user has joined or requested to join
                    MyEventsDetailedDTO myEvents = zenroviaConnector.getMyDetailedEvents();
                    EventDatabase eventdb = DatabaseFactory.getEventDatabase(context);
                    UserDatabase userdb = DatabaseFactory.getUserDatabase(context);
                    DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();
                    DTOAdapter<EventDTO, EventDatabase.EventRecord> eventAdapter = DTOAdapter.getEventAdapter();

                    // get the fetched events
                    List<EventDTO> fetchedEvents = new ArrayList<>(myEvents.getMyConfirmedEvents());
                    // add the pending events
                    for (EventDTO event : myEvents.getMyPendingEvents()) {
                        // Confirmed events come first, then pending ones; an event present in both
                        // lists is processed twice.
                        fetchedEvents.add(event);
                    }
                    for (EventDTO event : fetchedEvents) {
                        // store the organizer
                        long organiserId = event.getOrganiserId();
                        // The organizer is written only when no user with that id is stored, so an
                        // existing user row is not updated from this fetch.
                        if (!userdb.userExists(organiserId)) {
                            // retry on locked
                            DatabaseFactory.retryOnLocked(()->
                                    userdb.insertOrUpdate(userAdapter.convert(event.getOrganizer())));
                        }
                        // store the event
                        final EventDatabase.EventRecord eventRecord = eventAdapter.convert(event);
                        // determine the state (participating/pending) of the event
                        if (myEvents.getMyConfirmedEvents().contains(event)) {
                            // Confirmed is checked first, so an event in both lists ends up stored
                            // as PARTICIPATING; both lookups depend on EventDTO equality.
                            eventRecord.setState(EventStateDatabase.EventState.PARTICIPATING);
                        } else if (myEvents.getMyPendingEvents().contains(event)) {
                            eventRecord.setState(EventStateDatabase.EventState.REQUEST_PENDING);
                        } else {
                            eventRecord.setState(EventStateDatabase.EventState.NONE);
                        }
                        DatabaseFactory.retryOnLocked(()->
                                eventdb.insertOrUpdate(eventRecord));
                    }
                    // notify that the event database changed
                    eventdb.notifyChange();
                } catch (Exception e) {
                    // Failures are only logged; the list keeps showing whatever is already stored
                    // locally.
                    Log.e("My Activities", "Problem getting my events", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
