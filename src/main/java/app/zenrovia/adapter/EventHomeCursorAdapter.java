/*
 * Binds event rows from a database cursor into a sticky-header list, grouping rows under day
 * headers built from each event's start. Each adapter instance is tied to one row layout, and that
 * layout selects a distance band. bindView works out the distance from the position saved in
 * default preferences, then either fills the row through displayHorizontalView or collapses it.
 * Row view lookups are cached in a ViewHolder stored as the view tag. Because views are recycled,
 * each visible branch resets the visibility and colours that another branch may have changed.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.EventDatabase.EventRecord;
import app.zenrovia.util.CategoryIconResource;
import app.zenrovia.util.ImageUtil;

import com.squareup.picasso.Picasso;

import java.util.Formatter;
import java.util.Locale;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventHomeCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {


    private final Context context;
    private final int layoutResourceId;
    /**
     * The formatter writes into formatStringBuilder, so the two share one buffer.
     */
    private final Formatter periodFormatter;
    private final StringBuilder formatStringBuilder;
    private String defaultPicNoImage;
    private LayoutInflater inflater;

    /**
     * The cursor is passed with autoRequery false, so content changes do not trigger a requery;
     * the caller swaps or changes cursors.
     */
    public EventHomeCursorAdapter(Context context, Cursor data, int layoutResourceId) {
        super(context, data, false);
        this.context = context;
        this.layoutResourceId = layoutResourceId;

        inflater = LayoutInflater.from(context);

        // format string builder
        this.formatStringBuilder = new StringBuilder(50);

        // periodFormatter -> set locale
        this.periodFormatter = new Formatter(formatStringBuilder, Locale.getDefault());
    }

    @Override
    @SuppressLint("WrongViewCast")
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with a null parent means root layout params from the XML are not applied. Any
        // id missing from the layout leaves its holder field null, which is why every later use
        // checks for null.
        View view = inflater.inflate(layoutResourceId, null);
        ViewHolder holder = new ViewHolder();
        holder.who = (TextView) view.findViewById(R.id.text_who);
        holder.userAvatar = (ImageView) view.findViewById(R.id.image_event_icon);
        holder.eventImage = (ImageView) view.findViewById(R.id.image_event);
        holder.contentPanel = (ViewGroup) view.findViewById(R.id.content_panel);
        holder.title = (TextView) view.findViewById(R.id.text_walking_distance);
        holder.shadowTint = (ImageView) view.findViewById(R.id.shadow_tint);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The record is read from the row the cursor is currently on, which CursorAdapter
        // positions before calling bindView.
        EventRecord event = EventRecord.fromCursor(cursor);

        double distanceMetres = distanceTo(event);

        String distance = String.valueOf(distanceMetres);

        String userAvatar = event.getOrganiser().getAvatarUrl();
        boolean isAvailabilityEvent = event.getIsAvailability();
        boolean isCanceled = event.getIsCanceled();
        final DateTime start_date = new DateTime(event.getStart());
        final DateTime end_date = new DateTime(event.getEnd());

        ViewHolder holder = (ViewHolder) view.getTag();
        defaultPicNoImage = "/icons/high/missing.png";

        // Each layout accepts one distance band and hides the content panel and title for
        // everything else. The bands are [3,000, 15,000) plus exactly 2 for nearby, (0, 3,000) for
        // walking, [15,000, 200,000) for far away, and 200,000 and up for far far away. For
        // example, 20,000 m under the far-away layout is displayed, while the same event under the
        // nearby layout is collapsed. A distance of exactly 0 falls in no band.
        switch (layoutResourceId) {
            case R.layout.item_event_list_square_far_away:
                if (distanceMetres >= 15000f && distanceMetres < 200000f) {
                    // between 15 km and 200 km small square
                    displayHorizontalView(isAvailabilityEvent, start_date, end_date, holder, event, userAvatar);
                } else {
                    if (holder.contentPanel != null) {
                        holder.contentPanel.setVisibility(View.GONE);
                    }
                    if (holder.title != null) {
                        holder.title.setVisibility(View.GONE);
                    }
                }
                break;

            case R.layout.item_event_list_square_far_far_away:
                if (distanceMetres >= 200000f) {
                    //more than 200km
                    displayHorizontalView(isAvailabilityEvent, start_date, end_date, holder, event, userAvatar);
                } else {
                    if (holder.contentPanel != null) {
                        holder.contentPanel.setVisibility(View.GONE);
                    }
                    if (holder.title != null) {
                        holder.title.setVisibility(View.GONE);
                    }
                }
                break;

            case R.layout.item_event_list_square_nearby:
                if ((distanceMetres >= 3000f && distanceMetres < 15000f) || (distanceMetres == 2f)) {
                    //between 3 km and 15 km square
                    displayHorizontalView(isAvailabilityEvent, start_date, end_date, holder, event, userAvatar);
                } else {
                    if (holder.contentPanel != null) {
                        holder.contentPanel.setVisibility(View.GONE);
                    }
                    if (holder.title != null) {
                        holder.title.setVisibility(View.GONE);
                    }
                }
                break;

            case R.layout.item_event_list_square_walking_distance:
                if (distanceMetres > 0f && distanceMetres < 3000f) {
                    //less than 3km small square
                    displayHorizontalView(isAvailabilityEvent, start_date, end_date, holder, event, userAvatar);
                } else {
                    if (holder.contentPanel != null) {
                        holder.contentPanel.setVisibility(View.GONE);
                    }
                    if (holder.title != null) {
                        holder.title.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // The cursor is moved to read the requested row and then restored to its earlier position,
        // so callers relying on the current row are not disturbed.
        Cursor cursor = getCursor();
        int cursorPosition = cursor.getPosition();

        cursor.moveToPosition(position);

        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        cursor.moveToPosition(cursorPosition);

        return id;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // reuse views
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_separator, null);
        }

        // set header text as the start day relative to today
        Cursor cursor = (Cursor) getItem(position);
        EventRecord event = EventRecord.fromCursor(cursor);

        TextView headerTextView = (TextView) convertView.findViewById(R.id.text_separator);
        // DAY_IN_MILLIS as the minimum resolution makes the text day-granular, for example "Today"
        // or "In 2 days", rather than showing hours.
        headerTextView.setText(DateUtils.getRelativeTimeSpanString(
                event.getStart().getMillis(),
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS
        ));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // return the day of year of the start as ID because this is what headers are based upon
        Cursor cursor = (Cursor) getItem(position);
        EventRecord event = EventRecord.fromCursor(cursor);
        // Rows whose starts share a day of year get one header. Because the year is ignored, the
        // same calendar date in two different years also shares an ID.
        return event.getStart().getDayOfYear();
    }

    private void displayHorizontalView(boolean isAvailabilityEvent, DateTime start_date, DateTime end_date, ViewHolder holder, EventRecord event, String userAvatar) {
        // Ordinary events are hidden once both start and end are in the past. Availabilities are
        // always shown, with past ones greyed by the shadow tint.
        if (!isAvailabilityEvent) {
            if (start_date.isBeforeNow() && end_date.isBeforeNow()) {
                //past events are hidden
                if (holder.contentPanel != null) {
                    holder.contentPanel.setVisibility(View.GONE);
                }
                if (holder.title != null) {
                    holder.title.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentPanel != null) {
                    holder.contentPanel.setVisibility(View.VISIBLE);
                }
                if (holder.title != null) {
                    holder.title.setVisibility(View.VISIBLE);
                }
                if (holder.shadowTint != null) {
                    // The tint is cleared because a recycled view may still show it from a past
                    // availability.
                    holder.shadowTint.setVisibility(View.GONE);
                }
                if (holder.who != null) {
                    // Categories 4 Zenrovia
                    CategoryIconResource cir = new CategoryIconResource();
                    cir.setContext(context);
                    holder.who.setText(cir.nameCategories(event.getCategoryId()));
                    holder.who.setBackgroundColor(context.getResources().getColor(R.color.black));
                }
                if (holder.userAvatar != null) {
                    // An image URL equal to the missing-image path gets the category's square icon
                    // instead of a network load.
                    if (event.getImageUrl().equals(defaultPicNoImage)) {
                        CategoryIconResource cir = new CategoryIconResource();
                        cir.setContext(context);
                        ImageUtil.loadCategoryIconSquare(context, cir.profileCategoriesSquare(event.getCategoryId()), holder.userAvatar);
                    } else {
                        Picasso.with(context).load(event.getImageUrl()).into(holder.userAvatar);
                    }
                }

            }
        } else {
            //only for availabilities
            if (holder.contentPanel != null) {
                holder.contentPanel.setVisibility(View.VISIBLE);
            }
            if (holder.userAvatar != null) {
                if (userAvatar != null) {
                    imageLoad(context, userAvatar, holder.userAvatar);
                } else {
                    holder.userAvatar.setImageResource(R.drawable.anon_user_grey);
                }

            }
            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
            }
            // The same name text is set in both branches, and only the tint and background colour
            // differ between past and current availabilities.
            if (start_date.isBeforeNow() && end_date.isBeforeNow()) {
                if (holder.shadowTint != null) {
                    holder.shadowTint.setVisibility(View.VISIBLE);
                }
                if (holder.who != null) {
                    // Only the first space-separated word of the organiser name is shown, for
                    // example "Ana Lopez" becomes "Ana".
                    holder.who.setText(event.getOrganiser().getName().split(" ")[0]);
                    holder.who.setBackgroundColor(context.getResources().getColor(R.color.darkgrey));
                }
            } else {
                if (holder.shadowTint != null) {
                    holder.shadowTint.setVisibility(View.GONE);
                }
                if (holder.who != null) {
                    holder.who.setText(event.getOrganiser().getName().split(" ")[0]);
                    holder.who.setBackgroundColor(context.getResources().getColor(R.color.zenrovia_blue));
                }
            }
        }
    }

    // great-circle distance in metres from the last known position
    private double distanceTo(EventRecord event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final float lat = prefs.getFloat("last_known_longitude", 0.0f);
        final float lng = prefs.getFloat("last_known_latitude", 0.0f);
        double theta = event.getLongitude() - lng;
        double dist = Math.sin(deg2rad(event.getLatitude())) * Math.sin(deg2rad(lat)) + Math.cos(deg2rad(event.getLatitude())) * Math.cos(deg2rad(lat)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        return (dist * 60 * 1.1515 * 1609.34);
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    public static void imageLoad(Context context, String url, ImageView img) {
        // Views not yet laid out report 0 for their size, so at least 100 px per side is requested
        // to give resize and centerCrop positive dimensions.
        int width = Math.max(100, img.getWidth());
        int height = Math.max(100, img.getHeight());
        Picasso.with(context)
                .load(url)
                .error(R.drawable.anon_user_square)
                .placeholder(R.drawable.anon_user_square)
                .resize(width, height)
                .centerCrop()
                .into(img);
    }

    /**
     * Created once per inflated row in newView and kept as the view tag, so bindView avoids
     * repeated findViewById calls.
     */
    private class ViewHolder {
        ImageButton runWhatsapp;

        TextView who;
        TextView where;
        TextView title;
        ImageView userAvatar;
        ImageView shadowTint;
        ImageView eventImage;
        ImageView categoryIcon;
        ViewGroup contentPanel;
    }
}
