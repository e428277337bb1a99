/*
 * Binds rows of an event cursor to list items that have sticky day headers. newView inflates the
 * caller's layout for each new row and caches its child views in a ViewHolder tag. bindView turns
 * the cursor row into an EventRecord and fills whichever of those views the layout contains,
 * wiring the map, chat and join buttons to that row's event. Header text and header ids come from
 * each event's start day, and item ids come from the cursor's _id column.
 */
package app.zenrovia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.EventDetailsActivity;
import app.zenrovia.JoinEventDialogFragment;
import app.zenrovia.R;
import app.zenrovia.database.EventDatabase.EventRecord;
import app.zenrovia.database.EventStateDatabase.EventState;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.CategoryIconResource;
import app.zenrovia.util.MapsUtils;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.StringChooser;

import com.squareup.picasso.Picasso;

import java.util.Formatter;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    /**
     * Caches a row's child views so bindView avoids repeated findViewById calls. A field stays
     * null when the chosen layout lacks that id, which is why bindView checks most of them.
     */
    private class ViewHolder {
        TextView name;
        TextView description;
        TextView when;
        TextView who;
        TextView where;
        ImageButton showEventChat;
        ImageButton runWhatsapp;
        ImageButton showOnMap;
        ImageButton joinEvent;
        ImageView userAvatar;
        ImageView categoryIcon;
        ImageView eventImage;
        ViewGroup contentPanel;
    }
    
    private String mImageURL;

    private final int layoutResourceId;

    private final Context context;

    /**
     * Writes into formatStringBuilder. prettyPrint empties the builder before each use, because
     * the formatter only appends.
     */
    private final Formatter periodFormatter;

    /**
     * Backing buffer for periodFormatter, reused for every row instead of being allocated on each
     * bind.
     */
    private final StringBuilder formatStringBuilder;
    
    private LayoutInflater inflater;

    public EventCursorAdapter(Context context, Cursor events, int layoutResourceId) {
        // Passing false leaves requerying to the owner of the adapter, so new data arrives by
        // changing the cursor.
        super(context, events, false);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    	this.inflater = LayoutInflater.from(context);

        formatStringBuilder = new StringBuilder(50);
        periodFormatter = new Formatter(formatStringBuilder, Locale.getDefault());
    }

    @Override
    @SuppressLint("WrongViewCast")
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without a parent. The holder is attached as the tag so bindView can
        // read it back.
        View row = inflater.inflate(layoutResourceId, null);

        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) row.findViewById(R.id.text_event_name);
        holder.description = (TextView) row.findViewById(R.id.text_description);
        holder.when = (TextView) row.findViewById(R.id.text_when);
        holder.who = (TextView) row.findViewById(R.id.text_who);
        holder.where = (TextView) row.findViewById(R.id.text_where);
        holder.showOnMap = (ImageButton) row.findViewById(R.id.button_show_on_map);
        holder.showEventChat = (ImageButton) row.findViewById(R.id.button_event_chat);
        holder.joinEvent = (ImageButton) row.findViewById(R.id.button_join_event);
        holder.userAvatar = (ImageView) row.findViewById(R.id.image_event_icon);
        holder.categoryIcon = (ImageView) row.findViewById(R.id.image_event_category);
        holder.contentPanel = (ViewGroup) row.findViewById(R.id.content_panel);
        holder.eventImage=(ImageView)row.findViewById(R.id.image_event);

        row.setTag(holder);

        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        // The cursor is already positioned on this row, and fromCursor reads its columns into a
        // record.
        EventRecord event = EventRecord.fromCursor(cursor);
        long start = event.getStart().getMillis();
        long end = event.getEnd().getMillis();
        boolean allDay = event.getAllDay();
        String when;
        // Availability entries show a fixed now label instead of a date range.
        if (event.getIsAvailability()) {
        	when = context.getResources().getString(R.string.event_cursor_adapter_now);
        } else {
        	 when = prettyPrint(start, end, allDay);
        }

        ViewHolder holder = (ViewHolder) row.getTag();

        String eventName = event.getName();
        // Unnamed events fall back to the category_name column. The cursor must include that
        // column, or getColumnIndexOrThrow throws IllegalArgumentException.
        if (TextUtils.isEmpty(eventName)) {
            eventName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
        }

        holder.name.setText(eventName);
        // Visibility is set in both branches because the row may be recycled from an event with
        // the opposite case.
        if(TextUtils.isEmpty(event.getDescription())){
            if(holder.description != null){
                holder.description.setVisibility(View.GONE);
            }
        }else {
            if(holder.description != null){
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(event.getDescription());
            }
        }

        if(holder.when != null) {
            holder.when.setText(when);
        }

        if(holder.where != null){
            // The location name is passed to StringChooser with the distance text as the
            // alternative. The distance is computed on every bind either way, because Java
            // evaluates arguments before the call.
            holder.where.setText(
                    StringChooser.choose(event.getLocationName())
                            .or(distanceTo(event) + " km")
                            .orNull()
            );
        }

        // Listeners are replaced on every bind because they capture this row's values. A recycled
        // row would otherwise act on an earlier event.
        if (holder.showOnMap != null) {
            holder.showOnMap.setOnClickListener(makeMapClickListener(event.getLatitude(), event.getLongitude(), event.getLocationName()));
        }
        
        if (holder.showEventChat != null) {
            holder.showEventChat.setOnClickListener(makeChatClickListener(event.getId()));
        }

        if (holder.joinEvent != null) {
            holder.joinEvent.setOnClickListener(makeJoinClickListener(event.getId()));
            // Joining is offered unless the state is PARTICIPATING or REQUEST_PENDING. Visibility
            // is reset both ways for recycled rows.
            boolean canJoin = (event.getState() != EventState.PARTICIPATING)
                    && (event.getState() != EventState.REQUEST_PENDING);
            holder.joinEvent.setVisibility(canJoin ? View.VISIBLE : View.GONE);
        }

        if (holder.who != null) {
            holder.who.setText(event.getOrganiser().getName());
        }

        String avatarURL = event.getOrganiser().getAvatarUrl();
        long myID = MyProfile.get(context).getId();
        // An event counts as the user's own when the profile id equals the organiser id. Such
        // events get a distinct content-panel background.
        boolean isOwnEvent = myID == event.getOrganiserId();

        if (holder.contentPanel != null) {
            holder.contentPanel.setBackgroundResource(isOwnEvent ? R.drawable.background_own_event_content_panel : R.drawable.background_event_content_panel);
        }

        if (avatarURL != null && holder.userAvatar != null) {
            AvatarUtil.load(context, avatarURL, holder.userAvatar);
        } else if (holder.userAvatar != null) {
            // If there is no image, display the default
            holder.userAvatar.setImageResource(R.drawable.anon_user_grey);
        }
        
        if (holder.categoryIcon != null) {
            // A new CategoryIconResource is created and given the context on each bind before the
            // icon resource is looked up.
            CategoryIconResource cir = new CategoryIconResource();
            cir.setContext(context);
            holder.categoryIcon.setImageResource(cir.activeForCategory(event.getCategoryId()));
        }
        
        // Events carrying this placeholder icon path show no image. With a null URL the view is
        // hidden as well.
        mImageURL="/icons/high/missing.png";
        if(mImageURL.equals(event.getImageUrl())){
            holder.eventImage.setVisibility(View.GONE);
        }else{
            if(event.getImageUrl()!=null){
                holder.eventImage.setVisibility(View.VISIBLE);
                Picasso.with(context).load(event.getImageUrl()).into(holder.eventImage);
            }else{
                holder.eventImage.setVisibility(View.GONE);
            }
            
        }
    }

    /**
     * Computes the haversine great-circle distance on a sphere of radius 6371 km. One end is the
     * event and the other is a position read from default shared preferences, with each value
     * defaulting to 0 when absent. The result is truncated toward zero to whole kilometres;
     * identical coordinates give a=0, c=0 and 0 km.
     */
    private Long distanceTo(EventRecord event) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float lastLongitude = prefs.getFloat("last_known_latitude", 0);
        float lastLatitude = prefs.getFloat("last_known_longitude", 0);
        double r = 6371; // km
        double dLat = Math.PI * (event.getLatitude() - lastLatitude) / 180;
        double dLon = Math.PI * (event.getLongitude() - lastLongitude) / 180;
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lastLatitude)) * Math.cos(Math.toRadians(event.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return ((long) (r * c));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Moves the shared cursor to the requested position to read _id, then moves it back. Without
     * the restore, a bind or header lookup in progress would read the wrong row.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        int oldPos = cursor.getPosition();
        cursor.moveToPosition(position);
        long result = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        cursor.moveToPosition(oldPos);

        return result;
    }

    private View.OnClickListener makeMapClickListener(final double latitude, final double longitude, final String name) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MapsUtils.showOnMap(context, latitude, longitude, name);
            }

        };
    }

    /**
     * Casts the context to Activity to get its fragment manager, so the adapter must be built with
     * an Activity context for this button.
     */
    private View.OnClickListener makeJoinClickListener(final long eventID) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JoinEventDialogFragment jedf = JoinEventDialogFragment.newInstance(eventID);
                jedf.show(((Activity) context).getFragmentManager(), null);
            }

        };
    }
    
    private View.OnClickListener makeChatClickListener(final long eventID) {
        return new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        	
        	    // The details screen receives the row's event id under the eventId extra.
        	    Intent eventChatIntent = new Intent(context, EventDetailsActivity.class);
        	    eventChatIntent.putExtra("eventId", eventID);
        	    // Opens the details screen on its chat tab.
        	    eventChatIntent.putExtra("show_tab", EventDetailsActivity.TAB_CHAT);
        	    context.startActivity(eventChatIntent);
        	}
        };
    }

    private String prettyPrint(long start, long end, boolean allDay) {
        // Weekday and date are always shown in abbreviated form. The time of day is added only for
        // timed events, so an all-day event prints dates only.
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

        if (!allDay) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // Clears text left from the previous row. Otherwise the formatter would append to it, and
        // rows would show every earlier range joined together.
        formatStringBuilder.setLength(0);

        return android.text.format.DateUtils.formatDateRange(context, periodFormatter, start, end, flags).toString();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View result;

        if (convertView == null) {
            result = LayoutInflater.from(context).inflate(R.layout.list_separator, null);
        } else {
            result = convertView;
        }

        EventRecord event = EventRecord.fromCursor((Cursor) getItem(position));
        TextView headerText = (TextView) result.findViewById(R.id.text_separator);
        headerText.setText(DateUtils.getRelativeTimeSpanString(event.getStart().getMillis(), System.currentTimeMillis(), android.text.format.DateUtils.DAY_IN_MILLIS));

        return result;
    }

    @Override
    public long getHeaderId(int position) {
        EventRecord event = EventRecord.fromCursor((Cursor) getItem(position));

        return event.getStart().getDayOfYear();
    }

}
