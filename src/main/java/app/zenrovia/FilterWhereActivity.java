package app.zenrovia;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import app.zenrovia.adapter.FavoriteLocationCursorAdapter;
import app.zenrovia.loader.FavoriteLocationCursorLoader;
import app.zenrovia.util.ActionBarUtil;
import app.zenrovia.util.FilterPreferenceManager;
import app.zenrovia.util.LocationHelper;
import app.zenrovia.util.MapSearch;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

/**
 * Lets the user choose where filtering applies: either follow the device location or pin a fixed,
 * draggable spot with an optional radius. Changes are written through FilterPreferenceManager on
 * drag end and on the done button.
 */
public class FilterWhereActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener {

    private static final String TAG = FilterWhereActivity.class.getSimpleName();
    private static final String STATE_USE_MY_LOCATION = "usemylocation";
    private Marker whereMarker;

    @InjectView(R.id.switch_custom_location) Switch useCustomLocationSwitch;
    @InjectView(R.id.text_location_name) EditText locationNameText;
    @InjectView(R.id.button_search) ImageButton searchButton;
    @InjectView(R.id.container_search) ViewGroup searchContainer;
    @InjectView(R.id.spinner_radius) Spinner radiusSpinner;
    MapSearch mapSearch;

    Circle radiusCircle;

    private FilterPreferenceManager.WhereFilterSettings filter;
    private GoogleMap map;
    private FilterPreferenceManager filterManager;
    private Location lastCurrentPosition;

    private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            filter.latitude = latLng.latitude;
            filter.longitude = latLng.longitude;
            updateMarker();
        }
    };
    private LocationHelper locationHelper;

    /**
     * Replaces any existing marker so at most one fixed-spot marker is ever on the map. Requires
     * map and filter.latitude/longitude to be non-null.
     */
    private void updateMarker() {
        if (whereMarker != null) {
            whereMarker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(filter.latitude, filter.longitude))
                .draggable(true);
        whereMarker = map.addMarker(markerOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_where);

        ButterKnife.inject(this);

        loadPreferenceValues();
        FlurryAgent.logEvent("Where Clicked");

        // Search is offered only for a fixed spot, so its visibility is the inverse of
        // useCurrentLocation, like the switch.
        searchContainer.setVisibility(filter.useCurrentLocation ? View.GONE : View.VISIBLE);
        useCustomLocationSwitch.setChecked(!filter.useCurrentLocation);
        // The switch is checked for a custom spot, so isChecked is the negation of
        // useCurrentLocation.
        useCustomLocationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filter.useCurrentLocation = !isChecked;
            // Runs first because enabling tracking removes the marker, so the whereMarker == null
            // check below sees the cleared state.
            enableLocationTracking(!isChecked);

            // Set the marker to the current position if the user has none set.
            if (isChecked && whereMarker == null) {
                if (lastCurrentPosition != null) {
                    filter.latitude = lastCurrentPosition.getLatitude();
                    filter.longitude = lastCurrentPosition.getLongitude();
                }
                 else {
                    // With no last known position, the fixed spot starts at whatever the map is
                    // centred on, so the marker never lands on an arbitrary default.
                    LatLng cameraTarget = map.getCameraPosition().target;
                    filter.latitude = cameraTarget.latitude;
                    filter.longitude = cameraTarget.longitude;
                }
                updateMarker();
            }
            searchContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            zoomToMarkerOrPosition();
        });

        if (filter.radius == null) {
            radiusSpinner.setSelection(0);
        }
        else {
            // Inverse of the listener's mapping: a radius of 10000 gives log10(10) = 1, plus one
            // skips the "no radius" entry, so index 2. Only powers of ten times 1000 round-trip
            // exactly.
            radiusSpinner.setSelection(((int) Math.log10(filter.radius / 1000)) + 1);
        }
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    filter.radius = null;
                }
                else {
                    // Index 0 means no radius; index position maps to 10^(position-1) km in metres, e.g. 1 ->
                    // 1000 and 3 -> 100000. Keep in step with the inverse in onCreate.
                    filter.radius = ((int) Math.pow(10, position - 1)) * 1000;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // ignored
            }
        });

        setUpMapIfNeeded();
        // Skipped on recreation so a restored camera position is not overridden.
        if (savedInstanceState == null) {
            // Initial camera on first display.
            zoomToMarkerOrPosition();
        }

        loadFavoriteLocations();
        mapSearch = new MapSearch(this, locationNameText, searchButton, map, new MapSearch.SearchCallbacks() {
            @Override
            public void onAddressSelected(LatLng coordinate, String label) {
                // Search results move the fixed spot only in custom-location mode; in tracking
                // mode the search just pans the map.
                if (!filter.useCurrentLocation) {
                    // If not using current location, set the fixed location to here.
                    onMapClickListener.onMapClick(coordinate);
                }
            }

            @Override
            public void onAddressNotFound(String locationName) {
                Crouton.showText(FilterWhereActivity.this, String.format("'%s' " + getResources().getString(R.string.filter_where_activity_not_found), locationName), Style.ALERT);
            }

            @Override
            public void onError(IOException e) {
                Crouton.showText(FilterWhereActivity.this, getResources().getString(R.string.filter_where_activity_network_error), Style.ALERT);
            }
        });
        ActionBarUtil.makeDoneButtonBar(this, () -> {
            saveWhereFilter();
            return true;
        });
    }

    private void loadFavoriteLocations() {
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Prefers the stored fixed spot, then the last known position. If neither exists the camera is
     * left as it is.
     */
    private void zoomToMarkerOrPosition() {
        LatLng target;
        // Only latitude is tested; longitude is assumed to be set together with it.
        if (filter.latitude != null) {
            target = new LatLng(filter.latitude, filter.longitude);
        } else {
            target = toLatLng(lastCurrentPosition);
        }

        if (target != null && map != null) {
            CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(target, 14);
            map.moveCamera(camera);
        }
    }

    private LatLng toLatLng(Location location) {
        return location == null ? null
                : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Must run after ButterKnife.inject, since it touches the switch.
     */
    private void loadPreferenceValues() {
        filterManager = FilterPreferenceManager.getInstance(this);
        filter = filterManager.loadWhereFilterSettings();
        useCustomLocationSwitch.setChecked(!filter.useCurrentLocation);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        float lat = prefs.getFloat("last_known_longitude", -1000F);
        float lng = prefs.getFloat("last_known_latitude", -1000F);
        // -1000 is the "absent" sentinel from getFloat; real coordinates never go below -180, so
        // any value above -999 counts as stored.
        if (lat > -999 && lng > -999) {
            lastCurrentPosition = new Location("prefs");
            lastCurrentPosition.setLatitude(lat);
            lastCurrentPosition.setLongitude(lng);
        }
    }

    private void saveWhereFilter() {
        filterManager.saveWhereFilter(filter);
    }

    /**
     * Tracking on locks gestures and follows the device; tracking off hands control back to the
     * user. Calling with false when no helper exists does nothing.
     */
    private void enableLocationTracking(boolean enabled) {
        if (map == null) {
            return;
        }
        // Fixed spot.
        map.getUiSettings().setAllGesturesEnabled(!enabled);
        map.getUiSettings().setMyLocationButtonEnabled(!enabled);

        if (enabled) {
            // Follow current location.
            if (whereMarker != null) {
                whereMarker.remove();
                whereMarker = null;
            }
            locationHelper = new LocationHelper(this) {
                @Override
                public void onLocationChanged(Location location) {
                    lastCurrentPosition = location;
                    LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate camera = CameraUpdateFactory.newLatLng(coordinates);
                    map.animateCamera(camera);

                    // Once we get a location, we need to ask again to continue the loop.
                    if (locationHelper != null) {
                        locationHelper.requestLocation();
                    }
                }
            };
            locationHelper.requestLocation();
        } else {
            // Go back to fixed spot.

            // Don't update anymore, if already set.
            if (locationHelper != null) {
                locationHelper.stop();
                locationHelper = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // Tracking is stopped in onPause, so it is restarted here to match the current mode.
        enableLocationTracking(filter.useCurrentLocation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location requests while the activity is not visible.
        enableLocationTracking(false);
    }

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly
     * installed) and the map has not already been instantiated.. This will ensure that we only ever
     * call {@link #setUpMap()} once when {@link #map} is not null.
     * <p>
     * If it isn't installed {@link MapFragment} (and
     * {@link com.google.android.gms.maps.MapView MapView}) will show a prompt for the user to
     * install/update the Google Play services APK on their device.
     * <p>
     * A user can return to this activity after following the prompt and correctly
     * installing/updating/enabling the Google Play services. Since the activity may not
     * have been completely destroyed during this process (it is likely that it would only be
     * stopped or paused), {@link #onCreate(Bundle)} may not be called again so we should call this
     * method in {@link #onResume()} to guarantee that it will be called.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (map == null) {
            // Try to obtain the map from the MapFragment.
            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (map != null) {
                setUpMap();
                // Applies the gesture and tracking state as soon as a map first exists. onResume
                // may repeat this, and repeating is harmless.
                enableLocationTracking(filter.useCurrentLocation);
            }
        }
    }

    /**
     * This is where we can add markers or lines, add listeners or move the camera.
     * <p>
     * This should only be called once and when we are sure that {@link #map} is not null.
     */
    private void setUpMap() {
        map.setMyLocationEnabled(true);
        map.setBuildingsEnabled(true);
        map.setIndoorEnabled(true);
        map.setTrafficEnabled(false);

        // Show the fixed spot picker if there is one.
        if (filter.latitude != null) {
            updateMarker();
        }

        map.setOnMapLongClickListener(this);
        map.setOnMarkerDragListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new FavoriteLocationCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor locationsCursor) {
        ((ListView) findViewById(R.id.list_favorite_locations)).setAdapter(new FavoriteLocationCursorAdapter(this, locationsCursor));
        if (locationsCursor.getCount() == 0) {
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * A long press offers to save the point as a favourite. It does not change the filter.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        DialogFragment dialog = new SaveFavoriteLocationDialogFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", latLng.latitude);
        args.putDouble("lon", latLng.longitude);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // ignore
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // ignore
    }

    /**
     * Dragging is the only gesture that saves immediately; taps and searches wait for the done
     * button.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        filter.latitude = marker.getPosition().latitude;
        filter.longitude = marker.getPosition().longitude;
        saveWhereFilter();
    }
}
