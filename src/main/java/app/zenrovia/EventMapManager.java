/*
 * Hosts a Google map inside a given container, fills it with markers from the adapter provider and
 * centres it on the last known location. initializeMap must run first, because the other methods
 * use the map view, map or container it sets. The host forwards its lifecycle calls here. onPause
 * detaches the map view and onResume reattaches it when the container is empty.
 */
package app.zenrovia;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import app.zenrovia.adapter.StreamAdapterProvider;
import app.zenrovia.chat.adapter.MarkerAdapter;
import app.zenrovia.util.LocationHelper;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

public class EventMapManager {

    private StreamAdapterProvider adapterProvider;
    private GoogleMap map;
    private MapView mapView;
    private ViewGroup mapContainer;
    private LocationHelper locationHelper;
    private Context context;
    private Location myLocation;

    public EventMapManager(Context context, StreamAdapterProvider adapterProvider) {
        this.context = context;
        this.adapterProvider = adapterProvider;
    }

    /**
     * The map view is created in code, so its onCreate is called here with the saved state before
     * getMap. Markers are added only when the provider has a map cursor. The camera then moves to
     * the last known location at zoom level 11 if there is one, and any error there is logged
     * without stopping setup.
     */
    public void initializeMap(ViewGroup mapContainer, Bundle savedInstanceState) {
        this.mapContainer = mapContainer;
        mapView = new MapView(context);
        mapContainer.addView(mapView);
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        Cursor cursor = adapterProvider.getMapCursor();
        if (cursor != null) {
            MapsInitializer.initialize(context.getApplicationContext());
            populateMap();
        }
        configureMap(map);
        try {
            myLocation = getMyLocation();
            if (myLocation != null) {
                LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 11));
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    private void configureMap(GoogleMap map) {
        map.setMyLocationEnabled(true);
    }

    public void onResume() {
        // Reattaches the view removed in onPause; the child count check keeps it from being added
        // twice.
        if (mapContainer.getChildCount() == 0) {
            mapContainer.addView(mapView);
        }
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
        mapContainer.removeAllViews();
    }

    public void onCreate() {
        mapView.onCreate(null);

    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    /**
     * Resets the marker adapter, then adds markers one by one until addNextMarkerToMap returns
     * null; the same adapter also receives info window clicks.
     */
    private void populateMap() {
        FlurryAgent.logEvent("Map Viewed");
        MarkerAdapter markerAdapter = adapterProvider.getMapMarkerAdapter();
        markerAdapter.reset();

        markerAdapter.addNextMarkerToMap(map);
        while (markerAdapter.addNextMarkerToMap(map) != null);

        map.setOnInfoWindowClickListener(markerAdapter);
        MapsInitializer.initialize(context);

    }

    /**
     * Removes all current markers before repopulating, so a refresh does not duplicate them.
     */
    public void invalidateMarkers() {
        map.clear();
        populateMap();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Returns the last known location, which may be null; the helper's listener requests a new
     * location after each update.
     */
    private Location getMyLocation () {
        locationHelper = new LocationHelper(context) {
            @Override
            public void onLocationChanged(Location location) {
                LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (locationHelper != null) {
                    locationHelper.requestLocation();
                }
            }
        };
        return locationHelper.getLastKnownLocation();
    }
}
