/*
 * Feeds map markers for available users one at a time. Each addNextMarkerToMap call takes the user
 * at currentIndex, places a marker at that user's current location and advances the index, until
 * the list is used up. reset sets the index back to zero so the same users can be added again.
 * Each marker's title is the full name, and its snippet lists the labels of the user's
 * availability categories.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import app.zenrovia.chat.adapter.MarkerAdapter;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.network.dto.AvailabilityDTO;
import app.zenrovia.network.dto.UserAvailabilityDTO;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Iterator;
import java.util.List;

public class UserMarkerAdapter implements MarkerAdapter {


    private Context context;
    private int currentIndex = 0;

    private List<UserAvailabilityDTO> availableUsers;

    public UserMarkerAdapter(Context ctx, List<UserAvailabilityDTO> users) {
        context = ctx;
        this.availableUsers = users;
    }

    @Override
    public Marker addNextMarkerToMap(GoogleMap map) {
        // Returns null once every user has been added; with three users, the fourth call gets null
        // until reset is called.
        if (availableUsers.size() <= currentIndex) {
            return null;
        }
        UserAvailabilityDTO user = availableUsers.get(currentIndex++);
        LatLng position = new LatLng(user.getCurrentLocation().getLatitude(), user.getCurrentLocation().getLongitude());
        // The avatar is scaled to 96x96 pixels; the default marker is used if no avatar was loaded.
        Bitmap avatar = user.getLoadedUserAvatar();
        BitmapDescriptor icon = avatar == null ? BitmapDescriptorFactory.defaultMarker()
                : BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(avatar, 96, 96, false));

        // Anchor 0.5, 0.5 centres the icon on the location instead of placing its bottom edge
        // there.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .anchor(0.5f, 0.5f)
                .title(user.getFirstName() + " " + user.getLastName())
                .snippet(getCategorySnippet(user))
                .icon(icon);
        return map.addMarker(markerOptions);
    }

    private String getCategorySnippet(UserAvailabilityDTO availableUser) {
        StringBuilder snippet = new StringBuilder();
        // Labels are joined with a comma and a space only between items, e.g. two categories
        // labelled Sport and Music give "Sport, Music", and no availabilities give an empty
        // string.
        Iterator<AvailabilityDTO> iter = availableUser.getAvailabilities().iterator();
        while (iter.hasNext()) {
            AvailabilityDTO availabilityDTO = iter.next();
            snippet.append(CategoryDatabase.getCategoryById(context, Long.valueOf(availabilityDTO.getCategoryId()))
                    .getLabel());
            if (iter.hasNext()) {
                snippet.append(", ");
            }
        }
        return snippet.toString();
    }

    @Override
    public void reset() {
        currentIndex = 0;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // noop
    }
}
