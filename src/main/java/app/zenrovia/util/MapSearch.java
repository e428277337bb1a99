/*
 * Connects a text field, a search button and a GoogleMap to the platform Geocoder. A button click
 * forward-geocodes the typed text, moves the camera and places one marker. A map tap or
 * setLocation reverse-geocodes the point into a label for the text field. Geocoding runs through
 * ThreadingUtils.doInBackground. Each result or IOException is posted back through
 * locationNameText so that SearchCallbacks and view updates run on the UI thread.
 */
package app.zenrovia.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapSearch {
    private static final String TAG = MapSearch.class.getSimpleName();

    private final EditText locationNameText;
    private final ImageButton searchButton;
    private final GoogleMap map;
    private SearchCallbacks listener;
    private Geocoder geocoder;

    public MapSearch(Context context, EditText locationNameText, ImageButton searchButton,
                     GoogleMap map, SearchCallbacks listener){
        this.locationNameText=locationNameText;
        this.searchButton=searchButton;
        this.map=map;
        this.listener=listener;

        this.geocoder = new Geocoder(context, Locale.getDefault());

        init();
    }

    private void init() {
        // The text is read at click time, so each search uses whatever the field holds then.
        searchButton.setOnClickListener( view -> onSearchRequested(locationNameText.getText().toString()) );

        map.setOnMapClickListener( latLng-> {
            onLocationSelected(latLng);
        });
    }

    /**
     * Reverse geocoding only updates the label and the listener. It neither clears the map, adds a
     * marker nor moves the camera.
     */
    private void onLocationSelected(final LatLng latLng) {
        ThreadingUtils.doInBackground( () -> {
            try {
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                // When nothing is found, no callback fires and the field keeps its text.
                if (!addresses.isEmpty()){
                    // With a null default, the label is null if all four address fields are empty.
                    String label = getBestDescription(addresses.get(0), null);

                    locationNameText.post( ()->{
                        listener.onAddressSelected(latLng, label);
                        locationNameText.setText(label);
                    });
                }
            } catch (IOException e) {
                locationNameText.post( ()->{
                    listener.onError(e);
                });
            }
        });
    }

    /**
     * Picks the first non-empty value of address line, thoroughfare, sub-locality and locality, in
     * that order, or returns defaultValue. For example, an empty address line with thoroughfare
     * "Main St" gives "Main St".
     */
    private String getBestDescription(Address address, String defaultValue) {
        String result=defaultValue;
        if (!TextUtils.isEmpty(address.getAddressLine(0))){
            result=address.getAddressLine(0);
        } else if (!TextUtils.isEmpty(address.getThoroughfare())){
            result=address.getThoroughfare();
        } else if (!TextUtils.isEmpty(address.getSubLocality())){
            result=address.getSubLocality();
        } else if (!TextUtils.isEmpty(address.getLocality())){
            result=address.getLocality();
        }

        return result;
    }

    /**
     * Forward geocoding runs in the background. Results and errors are posted back through the
     * text view so callbacks and UI updates happen on the UI thread.
     */
    private void onSearchRequested(String addressName) {
        ThreadingUtils.doInBackground( () -> {
            try {
                List<Address> addresses = geocoder.getFromLocationName(addressName, 1);
                locationNameText.post( ()->{
                    if (addresses.isEmpty()){
                        listener.onAddressNotFound(addressName);
                    } else {
                        Address address=addresses.get(0);
                        // The typed query is the fallback label when the address has none of the
                        // fields.
                        String text=getBestDescription(address, addressName);

                        locationNameText.setText(text);
                        LatLng positionLatlng = new LatLng(address.getLatitude(), address.getLongitude());
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(positionLatlng);
                        // Clearing first keeps exactly one search marker on the map.
                        map.clear();
                        map.addMarker(new MarkerOptions().position(positionLatlng).title(text));
                        map.animateCamera(cameraUpdate);

                        // The listener runs last, after the text, marker and camera are already
                        // updated.
                        listener.onAddressSelected(positionLatlng, text);
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "Error during map search", e);
                locationNameText.post( ()->{
                    listener.onError(e);
                });
            }
        });
    }

    /**
     * Lets callers preset a point; it behaves like a map tap.
     */
    public void setLocation(LatLng location){
        onLocationSelected(location);
    }

    /**
     * All methods are invoked on the UI thread via View.post.
     */
    public interface SearchCallbacks {
        void onAddressSelected(LatLng location, String locationName);
        void onAddressNotFound(String addressName);
        void onError(IOException e);
    }
}
