/*
 * Adds one map marker per cursor row, one row per call, positioned at the event and drawn with its
 * category icon. Each marker is remembered with its event so a click on its info window can open
 * the matching screen. For availability events, the organiser's avatar is loaded asynchronously,
 * cropped to a circle, and swapped onto the marker. Picasso targets are held in a list until they
 * finish, and markers are held only weakly. reset() rewinds the cursor so the map can be refilled.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.zenrovia.AvailabilityDetailsActivity;
import app.zenrovia.ChooseEventFromAvailabilityActivity;
import app.zenrovia.R;
import app.zenrovia.chat.adapter.MarkerAdapter;
import app.zenrovia.database.EventDatabase.EventRecord;
import app.zenrovia.util.CategoryIconResource;
import app.zenrovia.util.DeviceUtils;
import app.zenrovia.util.PicassoCircleTransform;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventMarkerAdapter implements MarkerAdapter {
    /**
     * Marker icons are scaled to this many density-independent pixels square, converted to pixels
     * once in the constructor.
     */
    private static final int MARKER_SIZE_DP = 33;
    private Cursor cursor;
    private Context context;
    private int markerSize;
    /**
     * Lets onInfoWindowClick find the event behind a marker without going back to the cursor.
     */
    private HashMap<Marker, EventRecord> markerEventCache = new HashMap<>();
    private List<Target> targetList = new ArrayList<>();

    public EventMarkerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;

        markerSize = DeviceUtils.DPtoPixels(context, MARKER_SIZE_DP);
    }

    @Override
    public Marker addNextMarkerToMap(GoogleMap map) {
        // The cursor must sit on a valid row. On an empty cursor isAfterLast is already true, so
        // null is returned at once, and reset() rewinds a cursor that has been used up.
        if (cursor.isAfterLast()) {
            return null;
        }

        EventRecord event = EventRecord.fromCursor(cursor);

        LatLng position = new LatLng(event.getLatitude(), event.getLongitude());
        Bitmap icon = getIconForEvent(event);

        BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(icon, markerSize, markerSize, true));

        // A 0.5, 0.5 anchor centres the icon on the event position. The snippet is null when there
        // is no organiser, so nothing appears under the title.
        MarkerOptions options = new MarkerOptions()
                .position(position)
                .anchor(0.5f, 0.5f)
                .title(getMarkerTitle(event, cursor))
                .snippet(event.getOrganiser() != null ? context.getResources().getString(R.string.event_marker_adapter_by) + " "+ event.getOrganiser().getName() : null)
                .icon(iconDescriptor);

        Marker marker = map.addMarker(options);

        markerEventCache.put(marker, event);

        if(event.getIsAvailability()) {
            // A weak reference lets a marker removed from the map be collected while its avatar is
            // still loading.
            loadUserIconForMarker(event, new WeakReference<Marker>(marker));
        }

        // Advancing here prepares the next call, which keeps markers in cursor order.
        cursor.moveToNext();

        return marker;
    }

    private void loadUserIconForMarker(EventRecord event, final WeakReference<Marker> marker) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The marker may have been collected by the time the bitmap arrives, and then the
                // icon is not set.
                Marker hardMarker = marker.get();
                if (hardMarker != null) {
                    try {
                        BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                        hardMarker.setIcon(iconDescriptor);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Releasing the target from the list once it finishes lets it be
                // garbage-collected.
                targetList.remove(this);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed load falls back to the same grey anonymous icon shown while loading.
                onPrepareLoad(errorDrawable);
                targetList.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Marker hardMarker = marker.get();
                if (hardMarker != null) {
                    Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.anon_user_grey)).getBitmap();
                    BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createScaledBitmap(icon, markerSize, markerSize, true));
                    hardMarker.setIcon(iconDescriptor);
                }
            }
        };

        // keep a strong reference so Picasso does not drop the target
        targetList.add(target);

        RequestCreator picasso;
        // Without an organiser avatar URL, the bundled grey anonymous drawable is loaded through
        // the same circle-crop pipeline.
        if (event.getOrganiser() != null && event.getOrganiser().getAvatarUrl() != null) {
            picasso = Picasso.with(context).load(event.getOrganiser().getAvatarUrl());
        } else {
            picasso = Picasso.with(context).load(R.drawable.anon_user_grey);
        }

        picasso
                .error(R.drawable.anon_user_grey)
                .placeholder(R.drawable.anon_user_grey)
                .resize(markerSize, markerSize)
                .transform(new PicassoCircleTransform())
                .into(target);
    }

    private Bitmap getIconForEvent(EventRecord event) {
        CategoryIconResource cir = new CategoryIconResource();
        cir.setContext(context);
        int iconResourceId = cir.activeForCategory(event.getCategoryId());
        // The cast requires the category's active icon to be a bitmap resource.
        BitmapDrawable iconDrawable = (BitmapDrawable) context.getResources().getDrawable(iconResourceId);
        return iconDrawable.getBitmap();
    }

    @Override
    public void reset() {
        cursor.moveToFirst();
    }

    private String getMarkerTitle(EventRecord event, Cursor cursor) {
        String title;
        // Availabilities are titled with the category_names column. Other events use their name,
        // falling back to the category_name column and then to the location name when the earlier
        // value is empty.
        if(event.getIsAvailability()) {
            title = cursor.getString(cursor.getColumnIndexOrThrow("category_names"));
        } else {
            title = event.getName();

            if(TextUtils.isEmpty(title)) {
                title = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
            }
            if(TextUtils.isEmpty(title)) {
                title = event.getLocationName();
            }
        }
        return title;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        EventRecord event = markerEventCache.get(marker);

        // Null if the marker was not added by this adapter, in which case this throws. An
        // availability marker stands for all of its organiser's open availabilities.
        if (event.getIsAvailability()) {
            ChooseEventFromAvailabilityActivity.start(context, event.getOrganiserId());
        } else {
            // Non-availability events open the details screen for the single event ID.
            AvailabilityDetailsActivity.start(context, event.getId());
        }
    }
}
