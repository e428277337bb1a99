package app.zenrovia.chat.adapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Source of map markers that adds them one at a time, and handles taps on their info windows.
 */
public interface MarkerAdapter extends GoogleMap.OnInfoWindowClickListener {

    /**
     * Adds the next marker to the map and returns it, or returns null when every marker has been
     * added.
     */
    Marker addNextMarkerToMap(GoogleMap map);

    /**
     * Rewinds to the first marker, so the next addNextMarkerToMap starts over.
     */
    void reset();
}
