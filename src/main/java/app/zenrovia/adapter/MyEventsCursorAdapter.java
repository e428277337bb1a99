/*
 * Lists the user's events in a list with sticky headers, and groups rows under a header for each
 * start day of the year. Header text shows a "now" label for events in progress and a relative
 * time for the others. Rows are filled only for the item_my_waeves_list layout: the title, falling
 * back to the category name, a zero-padded HH:MM start time, the organiser avatar, and the event
 * image, using a category picture when the image URL matches the path that marks a missing image.
 * getItemId restores the cursor position, so header and id lookups do not move the cursor that
 * bindView is reading.
 */
package app.zenrovia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.util.CategoryIconResource;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.PicassoCircleWhite;

import com.squareup.picasso.Picasso;

import java.util.Formatter;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyEventsCursorAdapter extends CursorAdapter
        implements StickyListHeadersAdapter {
    private final Context context;

    private final int layoutResourceId;

    /**
     * The formatter writes into formatStringBuilder and uses the default locale. Both are created
     * once in the constructor.
     */
    private final Formatter periodFormatter;
    private final StringBuilder formatStringBuilder;

    private LayoutInflater inflater;
    private String defaultPicNoImage;

    public MyEventsCursorAdapter(Context context, Cursor cursor, int resource) {
        super(context, cursor, false);
        this.context = context;
        layoutResourceId = resource;

        inflater = LayoutInflater.from(context);

        formatStringBuilder = new StringBuilder(50);
        periodFormatter = new Formatter(formatStringBuilder, Locale.getDefault());
    }

    /**
     * The lint warning about view casts is suppressed for the findViewById casts below.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(layoutResourceId, null);

        ViewHolder holder = new ViewHolder();

        holder.title = (TextView) v.findViewById(R.id.text_event_name);
        holder.start = (TextView) v.findViewById(R.id.text_start_time);
        holder.imageEvent = (ImageView) v.findViewById(R.id.image_event);
        holder.imageOrganiser = (ImageView) v.findViewById(R.id.image_organiser);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        EventDatabase.EventRecord event = EventDatabase.EventRecord.fromCursor(cursor);
        final long myId = MyProfile.get(context).getId();

        if (myId == event.getOrganiserId()) {
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        // This path is compared against the event's image URL below, to decide whether to show a
        // category picture instead of a remote image.
        defaultPicNoImage = "/icons/high/missing.png";

        // Only the item_my_waeves_list layout is handled, so rows inflated from any other layout
        // are left exactly as they were inflated.
        switch (layoutResourceId) {

            case R.layout.item_my_waeves_list:

                if (holder.title != null) {
                    // Events with no name show the name of their category instead.
                    if (event.getName() == null) {
                        CategoryIconResource cir = new CategoryIconResource();
                        cir.setContext(context);
                        holder.title.setText(cir.nameCategories((event.getCategoryId())));
                    } else {
                        holder.title.setText(event.getName());
                    }
                }

                if (holder.start != null && event.getStart() != null) {
                    String hourText, minuteText;
                    hourText = String.valueOf(event.getStart().getHourOfDay());
                    minuteText = String.valueOf(event.getStart().getMinuteOfHour());
                    // Adds a leading zero to single-digit values, so a start at 9:05 shows as
                    // "09:05" and one at 14:30 shows as "14:30".
                    if (event.getStart().getHourOfDay() < 10) {
                        hourText = "0" + String.valueOf(event.getStart().getHourOfDay());
                    }
                    if (event.getStart().getMinuteOfHour() < 10) {
                        minuteText = "0" + String.valueOf(event.getStart().getMinuteOfHour());
                    }
                    holder.start.setText(hourText + ":" + minuteText);
                }

                if (holder.imageOrganiser != null) {
                    // With no avatar URL, the bundled anonymous picture is loaded through Picasso
                    // so that it still gets the white circle transform.
                    if (event.getOrganiser().getAvatarUrl() == null) {
                        Picasso.with(context)
                                .load(R.drawable.anon_user_square)
                                .error(R.drawable.anon_user_grey)
                                .placeholder(R.drawable.anon_user_grey)
                                .transform(new PicassoCircleWhite())
                                .into(holder.imageOrganiser);
                    } else {
                        Picasso.with(context)
                                .load(event.getOrganiser().getAvatarUrl())
                                .error(R.drawable.anon_user_grey)
                                .placeholder(R.drawable.anon_user_grey)
                                .transform(new PicassoCircleWhite())
                                .into(holder.imageOrganiser);
                    }
                }

                // There are three cases: a normal URL is loaded, a null URL clears the view, and
                // the path that marks a missing image shows the category picture. Cancelling the
                // request first stops an earlier load into a recycled view from overwriting it.
                if (!defaultPicNoImage.equals(event.getImageUrl())) {
                    // A null image URL cancels any pending load and clears imageEvent.
                    if (event.getImageUrl() != null) {
                        Picasso.with(context)
                                .load(event.getImageUrl())
                                .into(holder.imageEvent);
                    } else {
                        Picasso.with(context).cancelRequest(holder.imageEvent);
                        holder.imageEvent.setImageDrawable(null);
                    }
                } else {
                    Picasso.with(context).cancelRequest(holder.imageEvent);
                    CategoryIconResource cir = new CategoryIconResource();
                    cir.setContext(context);
                    holder.imageEvent.setImageResource(cir.profileCategoriesMyEvents((event.getCategoryId())));
                }

                break;
        }
    }

    /**
     * Finds the great-circle distance in meters with the haversine formula and a 6371000 m earth
     * radius. Stored coordinates default to 0 when missing. For example, with equal longitudes and
     * latitudes 1° apart, a = sin²(0.5°) and c ≈ 0.017453 rad, which gives about 111195 m.
     */
    private double distanceTo(EventDatabase.EventRecord event) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        float mLastLatitude = preferences.getFloat("last_known_longitude", 0);
        float mLastLongitude = preferences.getFloat("last_known_latitude", 0);

        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(event.getLatitude() - mLastLatitude);
        double dLng = Math.toRadians(event.getLongitude() - mLastLongitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(mLastLatitude)) * Math.cos(Math.toRadians(event.getLatitude())) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (earthRadius * c);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Saves and restores the cursor position, because the lookup would otherwise move the cursor
     * under a bindView or header call that is still using it.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        int cursorPosition = cursor.getPosition();
        cursor.moveToPosition(position);
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        cursor.moveToPosition(cursorPosition);
        return id;
    }

    @Override
    public View getHeaderView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_my_events_header, null);
        }

        // CursorAdapter.getItem moves the cursor to the position and returns it, so the record is
        // read from that row.
        EventDatabase.EventRecord event = EventDatabase.EventRecord.fromCursor((Cursor) getItem(position));

        // if the event is currently running
        if (event.getStart().getMillis() < System.currentTimeMillis() && event.getEnd().getMillis() > System.currentTimeMillis()) {
            ((TextView) v.findViewById(R.id.list_header_data)).setText(context.getResources().getString(R.string.my_event_cursor_adapter_now));
        } else {
            ((TextView) v.findViewById(R.id.list_header_data)).setText(DateUtils.getRelativeTimeSpanString(event.getStart().getMillis(),
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS));
        }

        return v;
    }

    @Override
    public long getHeaderId(int position) {
        EventDatabase.EventRecord event = EventDatabase.EventRecord.fromCursor((Cursor) getItem(position));
        // Rows get the same header id when their start falls on the same day of the year, so the
        // list groups them under one header.
        return event.getStart().getDayOfYear();
    }

    private class ViewHolder {
        TextView title;
        TextView start;
        ImageView imageEvent;
        ImageView imageOrganiser;
    }

    /**
     * Loads a URL into any image view, center-cropped to at least 100 by 100 pixels. A view that
     * has not been laid out yet reports 0 by 0 and so gets 100 by 100, while a view 300 pixels
     * wide and 80 pixels high gets 300 by 100.
     */
    public static void imageLoad(Context context, String url, ImageView imageView) {
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user_square)
                .placeholder(R.drawable.anon_user_square)
                .resize(Math.max(100, imageView.getWidth()), Math.max(100, imageView.getHeight()))
                .centerCrop()
                .into(imageView);
    }

}
