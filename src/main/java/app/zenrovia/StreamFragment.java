/*
 * Shows the event stream as four lists grouped by distance from the last saved position, a phone
 * contact list and an optional map, all fed by loaders. Three loaders run: filtered events for the
 * lists, the same query restricted to events ending in the future for the map, and device
 * contacts; onLoadFinished hands each cursor to a StreamAdapterProvider and the matching list
 * adapter. The filter comes from a fixed argument or from FilterPreferenceManager, and onResume
 * both restarts the events loader and starts an EventRefreshTask that writes server data into the
 * event database. A shake, detected by ShakeEventListener, or a tap on the shake icon opens
 * ShockwaeveActivity, while the options menu switches between list and map mode.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.zenrovia.adapter.StreamAdapterProvider;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.eventwizard.AddEventActivity;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.FilteredEventRequestDTO;
import app.zenrovia.shake.ShakeEventListener;
import app.zenrovia.sync.ZenroviaSyncAdapter;
import app.zenrovia.util.FilterPreferenceManager;
import app.zenrovia.util.LocationHelper;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import org.lucasr.twowayview.TwoWayView;

/**
 * The SensorEventListener callbacks here are empty; shake detection goes through the separate
 * ShakeEventListener.
 */
public class StreamFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {

    /**
     * Argument keys, all set by newInstance and read in onAttach, onCreate, onCreateView,
     * onCreateLoader and onPrepareOptionsMenu.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_FILTER = "filter";
    private static final String ARG_LIST_ITEM_LAYOUT = "list_item_layout_id";
    /**
     * Stored inverted: true means the filter bar is hidden and the fragment is not treated as the
     * home screen.
     */
    private static final String ARG_HIDE_FILTER_BAR = "hide_filter_bar";

    /**
     * Saved view mode; written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_VIEW_MODE = "state_view_mode";

    @InjectView(R.id.list_events_walking_distance) TwoWayView listViewWalkingDistance;
    @InjectView(R.id.list_events_nearby) TwoWayView listViewNearby;
    @InjectView(R.id.list_events_far_away) TwoWayView listViewFarAway;
    @InjectView(R.id.list_events_far_far_away) TwoWayView listViewFarFarAway;
    @InjectView(R.id.list_phonebook_contacts) TwoWayView listViewPhoneContacts;

    @InjectView(R.id.text_walking_distance) TextView textWalkingDistance;
    @InjectView(R.id.text_nearby) TextView textNearby;
    @InjectView(R.id.text_far_away) TextView textFarAway;
    @InjectView(R.id.text_far_far_away) TextView textFarFarAway;
    @InjectView(R.id.text_phone_contacts) TextView textPhoneContacts;

    @InjectView(R.id.separator1) TextView separator1;
    @InjectView(R.id.separator2) TextView separator2;
    @InjectView(R.id.separator3) TextView separator3;
    @InjectView(R.id.separator4) TextView separator4;

    @InjectView(R.id.container_filter_bar) LinearLayout filterBarContainer;
    @InjectView(R.id.text_hint_no_events) TextView hintNoEventsText;

    @InjectView(R.id.button_when) Button filterWhenButton;
    @InjectView(R.id.button_who)  Button filterWhoButton;
    @InjectView(R.id.button_what) Button filterWhatButton;

    @InjectView(R.id.container_mapview) ViewGroup mapContainer;

    @InjectView(R.id.swipe_container) SwipeRefreshLayout swipeLayout;

    @InjectView(R.id.shake_icon) ImageView shakeIcon;


    /**
     * adapterProvider serves the map and also receives the events cursor; the four distance
     * providers wrap the same events cursor, and the last one wraps the contacts cursor.
     */
    private StreamAdapterProvider adapterProvider;
    private StreamAdapterProvider adapterProviderWalkingDistance;
    private StreamAdapterProvider adapterProviderNearby;
    private StreamAdapterProvider adapterProviderFarAway;
    private StreamAdapterProvider adapterProviderFarFarAway;
    private StreamAdapterProvider adapterProviderPhoneContacts;

    private EventMapManager eventMapManager;
    /**
     * Latest cursor delivered by each loader, handed on to the providers in onLoadFinished.
     */
    private Cursor eventCursor;
    private Cursor eventMapCursor;
    private Cursor phoneContactCursor;
    private Location myLocation;

    private MainActivity activity;



    /**
     * onCreateLoader and onLoadFinished switch on these ids; any other id makes onCreateLoader
     * throw.
     */
    private static final int LOADER_ID_EVENTS = 0;
    private static final int LOADER_ID_AGGREGATE_AVAILABILITIES = 1;
    private static final int LOADER_ID_PHONE_CONTACTS = 2;

    // View modes
    private static final int LIST = 0;
    private static final int MAP = 1;
    /**
     * Becomes MAP only through showOnMap(true) or a restored saved state.
     */
    private int viewMode = LIST;

    //Shake listener parts
    private SensorManager mSensorManager;
    private ShakeEventListener mSensorListener;

    private LocationHelper locationHelper;

    /**
     * Builds the fragment with every argument the lifecycle methods read; onAttach and onCreate
     * call getArguments() without a null check, so create it this way. Example: newInstance(1,
     * null, true, layoutId) stores hide_filter_bar=false and a null filter, so events are filtered
     * by the saved preferences.
     */
    public static StreamFragment newInstance(int sectionNumber, String filter, boolean showFilterBar, int listItemLayoutResourceId) {
        StreamFragment fragment = new StreamFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_FILTER, filter);
        args.putBoolean(ARG_HIDE_FILTER_BAR, !showFilterBar);
        args.putInt(ARG_LIST_ITEM_LAYOUT, listItemLayoutResourceId);
        fragment.setArguments(args);
        return fragment;
    }

    public StreamFragment() {
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setHasOptionsMenu(true);


        //Shake listener parts
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Shake detection is only wired here; the listener is registered in onResume and removed
        // in onPause, and each shake logs an analytics event before opening ShockwaeveActivity.
        mSensorListener = new ShakeEventListener();
        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            @Override
            public void onShake() {
                FlurryAgent.logEvent("Shake on Main Screen");
                ShockwaeveActivity.start(getActivity());
            }
        });

        // Without saved state the field keeps its LIST default.
        if(savedInstanceState != null) {
           viewMode= savedInstanceState.getInt(STATE_VIEW_MODE, LIST);
        }
        // Six providers, all built with the same list item layout id from the arguments.
        adapterProvider = new StreamAdapterProvider(getActivity(), getArguments().getInt(ARG_LIST_ITEM_LAYOUT));
        adapterProviderWalkingDistance = new StreamAdapterProvider(getActivity(), getArguments().getInt(ARG_LIST_ITEM_LAYOUT));
        adapterProviderNearby = new StreamAdapterProvider(getActivity(), getArguments().getInt(ARG_LIST_ITEM_LAYOUT));
        adapterProviderFarAway = new StreamAdapterProvider(getActivity(), getArguments().getInt(ARG_LIST_ITEM_LAYOUT));
        adapterProviderFarFarAway = new StreamAdapterProvider(getActivity(), getArguments().getInt(ARG_LIST_ITEM_LAYOUT));
        adapterProviderPhoneContacts = new StreamAdapterProvider(getActivity(), getArguments().getInt(ARG_LIST_ITEM_LAYOUT));
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_event_stream, container, false);
        // Must run before any injected field below is touched, or those fields are still null.
        ButterKnife.inject(this, rootView);

        // Setup refresh layout
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh only requests a sync; it neither restarts a loader nor runs
                // EventRefreshTask.
                ZenroviaSyncAdapter.requestSync();
            }


        });
        swipeLayout.setColorSchemeResources(
                R.color.zenrovia_blue,
                R.color.zenrovia_blue,
                R.color.zenrovia_blue,
                R.color.zenrovia_blue);

        setupFilterBarButtons();

        // Fragments created with showFilterBar false hide the filter bar.
        if (getArguments() != null && getArguments().getBoolean(ARG_HIDE_FILTER_BAR)) {
            filterBarContainer.setVisibility(View.GONE);
        }

        // initLoader reuses an existing loader for the same id together with its last result, so
        // after recreation the lists refill without a new query.
        getLoaderManager().initLoader(LOADER_ID_EVENTS, savedInstanceState, this);
        getLoaderManager().initLoader(LOADER_ID_AGGREGATE_AVAILABILITIES, savedInstanceState, this);
        getLoaderManager().initLoader(LOADER_ID_PHONE_CONTACTS, savedInstanceState, this);

        // Restored map mode: the container is cleared and a new map is built from the saved state
        // bundle; in list mode no map object exists until showOnMap(true).
        if(viewMode == MAP) {
            mapContainer.removeAllViews();
            eventMapManager = new EventMapManager(getActivity(), adapterProvider);
            eventMapManager.initializeMap(mapContainer, savedInstanceState);
        }
        else {
            eventMapManager = null;
        }

        return rootView;
    }

    /**
     * Each filter button opens its own filter activity; the where button has no injected field and
     * is looked up inside the filter bar.
     */
    private void setupFilterBarButtons() {

        filterWhenButton.setOnClickListener(view -> {
            Intent intent = new Intent(activity, FilterWhenActivity.class);
            startActivity(intent);
        });

        filterWhoButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), FilterWhoActivity.class);
            startActivity(intent);
        });

        filterWhatButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), FilterWhatActivity.class);
            startActivity(intent);
        });

        filterBarContainer.findViewById(R.id.button_where).setOnClickListener(view ->
                startActivity(new Intent(getActivity(), FilterWhereActivity.class)));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        this.activity.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateLoader reads the filter preferences each time it runs, so restarting here
        // applies filters changed in the filter activities; only the events loader is restarted,
        // the map loader keeps its earlier query.
        getLoaderManager().restartLoader(LOADER_ID_EVENTS, null, this);
        // Starts a new background server refresh on every resume.
        refreshEvents(getActivity());
        // Accelerometer events at UI rate feed the shake detector only while the fragment is
        // resumed.
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);

        // The map resumes only when it exists and map mode is active, while onPause pauses it
        // whenever it exists.
        if(eventMapManager != null && viewMode == MAP) {
            eventMapManager.onResume();
        }
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(mSensorListener);
        super.onPause();
        if(eventMapManager != null) {
            eventMapManager.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(eventMapManager != null) {
            eventMapManager.onLowMemory();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (eventMapManager != null){
            eventMapManager.onDestroy();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The map's own state and the current mode are saved only when a map object exists;
        // otherwise LIST is saved, so onCreate restores a list.
        if (eventMapManager != null){
            eventMapManager.onSaveInstanceState(state);
            state.putInt(STATE_VIEW_MODE, viewMode);
        }
        else {
            state.putInt(STATE_VIEW_MODE, LIST);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        // A fixed filter argument is used as is, with no join; when it is absent, both the where
        // clause and the join come from the saved filter preferences.
        String filter = null;
        String joinStatement = null;
        Loader<Cursor> loader;

        if (getArguments() != null) {
            filter = getArguments().getString(ARG_FILTER);
        }

        if (filter == null) {
            FilterPreferenceManager filterPreferenceManager = FilterPreferenceManager.getInstance(getActivity());
            filter = filterPreferenceManager.produceWhereQuery();
            joinStatement = filterPreferenceManager.produceJoinStatement();
        }

        // Final copies so the query lambdas can capture them.
        final String filterCopy = filter;
        final String joinCopy = joinStatement;

        switch(id) {
            case LOADER_ID_EVENTS: {
                // The query runs inside the lambda handed to GenericCursorLoader, using the
                // captured filter and join.
                loader = new GenericCursorLoader(getActivity(), () -> {
                            EventDatabase database = DatabaseFactory.getEventDatabase(getActivity());
                            return database.getEventsAggregateAvailabilities(filterCopy, joinCopy);
                        }
                );

                break;
            }
            case LOADER_ID_AGGREGATE_AVAILABILITIES: {
                loader = new GenericCursorLoader(getActivity(), () -> {
                            EventDatabase database = DatabaseFactory.getEventDatabase(getActivity());
                            // Adds an end-time condition to the same filter, with the time read
                            // when the lambda runs. Example: filter "x = 1" becomes "x = 1 AND
                            // (e.end > t)", t being the current time in milliseconds, so events
                            // already over do not reach the map cursor.
                            return database.getEventsAggregateAvailabilities(filterCopy + " AND (e.end > " + System.currentTimeMillis() + ")", joinCopy);
                        }
                );
                break;
            }
            case LOADER_ID_PHONE_CONTACTS: {
                String[] projection ={
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI
                };
                // Device contacts with id, name and photo URI, no selection, ordered by display
                // name.
                loader = new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);
                break;

            }
            default:
            {
                throw new IllegalArgumentException("Not my Loader!");
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        //Shake listener parts
        shakeIcon.setOnClickListener(new View.OnClickListener() {
            // This click listener is set again on every finished load, whichever loader delivered
            // it; a tap opens ShockwaeveActivity just as a shake does.
            @Override
            public void onClick(View view) {
                ShockwaeveActivity.start(getActivity());
            }
        });

        switch(loader.getId()) {
           case LOADER_ID_EVENTS: {
                eventCursor = data;

               // The no-events hint shows only while the "firstTime" preference is true, its
               // default when unset, and the filtered query returned no rows.
               if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("firstTime", true)) {
                   hintNoEventsText.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
               } else {
                   hintNoEventsText.setVisibility(View.GONE);
               }

                boolean listViewWalkingDistanceVisible = false;
                boolean listViewNearbyVisible = false;
                boolean listViewFarAwayVisible = false;
                boolean listViewFarFarAwayVisible = false;


                // Rewinds to before the first row, since the cursor may arrive at any position;
                // after the scan it sits past the last row when handed to the adapters.
                eventCursor.moveToPosition(-1);
                while(eventCursor.moveToNext()) {
                    // Each row sets the flag of its band by meters from the saved position.
                    // Example: 2500 sets walking distance, 3000 nearby, 15000 far away and 200000
                    // far far away; a distance of exactly 0 also counts as far far away.
                    double distance = distanceTo(EventDatabase.EventRecord.fromCursor(eventCursor));

                    if(distance > 0 && distance < 3000){
                        listViewWalkingDistanceVisible = true;
                    }
                    if(distance >= 3000 && distance < 15000){
                        listViewNearbyVisible = true;
                    }
                    if(distance >= 15000 && distance < 200000){
                        listViewFarAwayVisible= true;
                    }
                    if(distance >= 200000 || distance == 0){
                        listViewFarFarAwayVisible = true;
                    }

                }

                // All five providers share the one events cursor.
                adapterProvider.setListCursor(eventCursor);
                adapterProviderWalkingDistance.setListCursor(eventCursor);
                adapterProviderNearby.setListCursor(eventCursor);
                adapterProviderFarAway.setListCursor(eventCursor);
                adapterProviderFarFarAway.setListCursor(eventCursor);


                // A band with no rows hides its list, header and separator together; separator1 to
                // separator3 follow the first three bands, the farthest band has no separator and
                // separator4 is not touched here.
                if(!listViewWalkingDistanceVisible) {
                    listViewWalkingDistance.setVisibility(View.GONE);
                    textWalkingDistance.setVisibility(View.GONE);
                    separator1.setVisibility(View.GONE);
                }
                else{
                    listViewWalkingDistance.setVisibility(View.VISIBLE);
                    textWalkingDistance.setVisibility(View.VISIBLE);
                    separator1.setVisibility(View.VISIBLE);

                }

                if(!listViewNearbyVisible) {
                    listViewNearby.setVisibility(View.GONE);
                    textNearby.setVisibility(View.GONE);
                    separator2.setVisibility(View.GONE);
                }
                else{
                    listViewNearby.setVisibility(View.VISIBLE);
                    textNearby.setVisibility(View.VISIBLE);
                    separator2.setVisibility(View.VISIBLE);
                }

                if(!listViewFarAwayVisible) {
                    listViewFarAway.setVisibility(View.GONE);
                    textFarAway.setVisibility(View.GONE);
                    separator3.setVisibility(View.GONE);
                }
                else{
                    listViewFarAway.setVisibility(View.VISIBLE);
                    textFarAway.setVisibility(View.VISIBLE);
                    separator3.setVisibility(View.VISIBLE);
                }

                if(!listViewFarFarAwayVisible) {
                    listViewFarFarAway.setVisibility(View.GONE);
                    textFarFarAway.setVisibility(View.GONE);
                }
                else{
                    listViewFarFarAway.setVisibility(View.VISIBLE);
                    textFarFarAway.setVisibility(View.VISIBLE);
                }


                ListAdapter walkingDistanceListAdapter = listViewWalkingDistance.getAdapter();

                // Once a CursorAdapter is installed, later loads only swap in the new cursor;
                // otherwise the provider's adapter for this band is installed. The other three
                // lists and the contacts list use the same pattern.
                if (walkingDistanceListAdapter != null && walkingDistanceListAdapter instanceof CursorAdapter) {
                    ((CursorAdapter)walkingDistanceListAdapter).swapCursor(data);
                } else {

                    listViewWalkingDistance.setAdapter(adapterProviderWalkingDistance.getListAdapterWalkingDistance());
                }

                String[] from = {
                        "_id",
                        "item",
                        "description",
                };

                // A click logs an analytics event and opens AvailabilityDetailsActivity with the
                // row id the adapter reports; each band has its own event name, and the listener
                // is replaced on every load.
                listViewWalkingDistance.setOnItemClickListener((parent, view, position, id) -> {
                    FlurryAgent.logEvent("Click walking distance item");
                    AvailabilityDetailsActivity.start(getActivity(), id);
                });
                // LISTVIEW NEARBY
                ListAdapter nearbyListAdapter = listViewNearby.getAdapter();

                if (nearbyListAdapter != null && nearbyListAdapter instanceof CursorAdapter) {
                    ((CursorAdapter)nearbyListAdapter).swapCursor(data);
                } else {

                    listViewNearby.setAdapter(adapterProviderNearby.getListAdapterNearby());
                }

                listViewNearby.setOnItemClickListener((parent, view, position, id) -> {
                    FlurryAgent.logEvent("Click Nearby item");
                    AvailabilityDetailsActivity.start(getActivity(), id);
                });

                //FARAWAY

                ListAdapter farAwayListAdapter = listViewFarAway.getAdapter();

                if (farAwayListAdapter != null && farAwayListAdapter instanceof CursorAdapter) {
                    ((CursorAdapter)farAwayListAdapter).swapCursor(data);
                } else {

                    listViewFarAway.setAdapter(adapterProviderFarAway.getListAdapterFarAway());
                }

                listViewFarAway.setOnItemClickListener((parent, view, position, id) -> {FlurryAgent.logEvent("Click far away item");
                    AvailabilityDetailsActivity.start(getActivity(), id);
                });



                //FARFARAWAY

                ListAdapter farfarAwayListAdapter = listViewFarFarAway.getAdapter();

                if (farfarAwayListAdapter != null && farfarAwayListAdapter instanceof CursorAdapter) {
                    ((CursorAdapter)farfarAwayListAdapter).swapCursor(data);
                } else {

                    listViewFarFarAway.setAdapter(adapterProviderFarFarAway.getListAdapterFarFarAway());
                }

                listViewFarFarAway.setOnItemClickListener((parent, view, position, id) -> {FlurryAgent.logEvent("Click far far away item");
                    AvailabilityDetailsActivity.start(getActivity(), id);
                });


                break;
            }
            case LOADER_ID_AGGREGATE_AVAILABILITIES: {
                // The map cursor goes only to the shared adapterProvider; markers are invalidated
                // when a map exists, and otherwise the cursor stays there for a map built later by
                // initializeMap.
                eventMapCursor = data;
                adapterProvider.setMapCursor(eventMapCursor);
                if(eventMapManager != null) {
                    eventMapManager.invalidateMarkers();
                }
                break;
            }
            case LOADER_ID_PHONE_CONTACTS: {

                // Contacts feed their list with the same swap-or-install pattern; a tap only logs
                // an analytics event.
                phoneContactCursor = data;
                adapterProviderPhoneContacts.setPhoneContactsCursor(phoneContactCursor);
                ListAdapter phoneContactsListAdapter = listViewPhoneContacts.getAdapter();

                if (phoneContactsListAdapter != null && phoneContactsListAdapter instanceof CursorAdapter) {
                    ((CursorAdapter)phoneContactsListAdapter).swapCursor(data);
                } else {

                    listViewPhoneContacts.setAdapter(adapterProviderPhoneContacts.getListAdapterPhoneContacts());
                }

                listViewPhoneContacts.setOnItemClickListener((parent, view, position, id) -> {FlurryAgent.logEvent("Click phone contact item");

                });
                break;
            }
            default:
            {
                break;
            }
        }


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

        // A visible filter bar marks the home screen, and only there can events be added or the
        // view mode toggled.
        boolean isHomeScreen = !getArguments().getBoolean(ARG_HIDE_FILTER_BAR);

        // Only the toggle for the mode not currently shown is offered.
        menu.findItem(R.id.action_list).setVisible(viewMode == MAP);
        menu.findItem(R.id.action_map).setVisible(viewMode == LIST);
        menu.findItem(R.id.action_add_event).setVisible(isHomeScreen);


        if(!isHomeScreen) {
            menu.findItem(R.id.action_map).setVisible(false);
            menu.findItem(R.id.action_list).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles change the mode, then invalidateOptionsMenu makes onPrepareOptionsMenu show the
        // other toggle; unknown items go to the superclass.
        int id = item.getItemId();

        boolean result = true;

        switch(id) {
            case R.id.action_add_event: {
                Intent addEventIntent = new Intent(getActivity(), AddEventActivity.class);
                startActivity(addEventIntent);
                break;
            }
            case R.id.action_map: {
                showOnMap(true);
                getActivity().invalidateOptionsMenu();
                break;
            }
            case R.id.action_list: {
                showOnMap(false);
                getActivity().invalidateOptionsMenu();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    public void showOnMap(boolean show) {
        // Hiding pauses an existing map; showing creates the map on first use or resumes it. The
        // map container is set visible in both modes, and only the walking-distance list fades, to
        // alpha 0 for map and 1 for list.
        this.viewMode = show ? MAP : LIST;

        if(!show && eventMapManager != null) {
            eventMapManager.onPause();
        }

        if(show) {
            if (eventMapManager == null) {
                initializeMap();
            }
            else {
                eventMapManager.onResume();
            }
        }

        mapContainer.setVisibility(View.VISIBLE);
        listViewWalkingDistance.animate().alpha(show ? 0.f : 1.f);
    }

    private void initializeMap() {
        // Builds the map with no saved state and resumes it at once, because the fragment's own
        // onResume does not run again to do so.
        eventMapManager = new EventMapManager(getActivity(), adapterProvider);
        eventMapManager.initializeMap(mapContainer, null);
        eventMapManager.onResume();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * Great-circle distance in meters by the spherical law of cosines, from coordinates saved in
     * default shared preferences, each 0 when unset. Example: points one degree of arc apart give
     * 1 after acos and rad2deg, then 1 × 60 × 1.1515 = 69.09 and × 1609.34 ≈ 111,190 m, the
     * far-away band; identical points give a cosine sum of 1, acos 0, so distance 0.
     */
    private double distanceTo(EventDatabase.EventRecord event){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        float lat = prefs.getFloat("last_known_longitude", 0);
        float longi = prefs.getFloat("last_known_latitude", 0);

        double theta = event.getLongitude() - longi;
        double dist = Math.sin(deg2rad(event.getLatitude()))
                * Math.sin(deg2rad(lat))
                + Math.cos(deg2rad(event.getLatitude()))
                * Math.cos(deg2rad(lat))
                * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        return (dist * 1609.34); //mile to meter conversion
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }



    /**
     * Each call creates and starts a new EventRefreshTask bound to this fragment.
     */
    private void refreshEvents(final Context context) {
        new EventRefreshTask(this, context).execute();
    }

    /**
     * Called from EventRefreshTask on its background thread; builds the request from the current
     * filter preferences. The caller appends personal events to the returned list, so it must
     * accept add.
     */
    final List<EventDTO> getEventsFromServer(ZenroviaConnector zenroviaConnector, Context context) {

          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
          FilterPreferenceManager filterPreferenceManager = FilterPreferenceManager.getInstance(getActivity());
          FilteredEventRequestDTO eventFilters = filterPreferenceManager.getEventFilters();

         return zenroviaConnector.getEvents(eventFilters);

    }

}
