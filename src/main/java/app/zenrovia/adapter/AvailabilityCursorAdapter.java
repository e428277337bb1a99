/*
 * Binds a cursor of events to list rows and groups them under sticky headers by start day. newView
 * inflates the row layout and caches its optional child views in a ViewHolder. bindView turns the
 * current cursor row into an EventRecord and fills in whichever of those views the layout has. The
 * join and chat buttons open a dialog or a chat screen, so the context given to the constructor
 * must be an Activity. getHeaderId and getHeaderView read the item's start time: adjacent rows
 * with the same day of year share one header, labelled relative to now.
 */
package app.zenrovia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zenrovia.JoinEventDialogFragment;
import app.zenrovia.R;
import app.zenrovia.chat.EventChatActivity;
import app.zenrovia.database.EventDatabase.EventRecord;
import app.zenrovia.database.EventStateDatabase.EventState;
import app.zenrovia.util.CategoryIconResource;
import app.zenrovia.util.MyProfile;

import com.flurry.android.FlurryAgent;

import java.util.Formatter;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter to present events encapsulated by {@link EventRecord} in a list with sticky day headers.
 */
public class AvailabilityCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {
    /**
     * Used by prettyPrint, which clears this buffer before each call so that periodFormatter
     * writes each range into an empty builder.
     */
    private final StringBuilder formatStringBuilder;
    private final Formatter periodFormatter;
    private final Context context;
    private final int layoutResourceId;
    private String mImageURL;
    private LayoutInflater inflater;


    /**
     * Class constructor, taking a cursor of events to present in a list.
     * @param context current context
     * @param data cursor over the events
     * @param layoutResourceId layout of the list items
     */
    public AvailabilityCursorAdapter(final Context context, Cursor data,
            final int layoutResourceId) {
        // Passing false turns off automatic requery, so the cursor only changes when the owner
        // swaps it in.
        super(context, data, false);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        inflater = LayoutInflater.from(context);
        formatStringBuilder = new StringBuilder(50);
        periodFormatter = new Formatter(formatStringBuilder, Locale.getDefault());
    }


    @Override
    @SuppressLint("WrongViewCast")
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout may not contain every view looked up below, so bindView treats each holder
        // field as possibly null.
        View view = inflater.inflate(layoutResourceId, null);
        ViewHolder holder = new ViewHolder();
        holder.categoryText = ((TextView) view.findViewById(R.id.text_event_category));
        holder.categoryIcon = ((ImageView) view.findViewById(R.id.image_event_category));
        holder.chatButton = ((ImageButton) view.findViewById(R.id.button_event_chat));
        holder.joinButton = ((ImageButton) view.findViewById(R.id.button_join_event));
        holder.rootLayout = ((LinearLayout) view.findViewById(R.id.root_layout));

        view.setTag(holder);
        return view;
    }


    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        final EventRecord event = EventRecord.fromCursor(cursor);

        ViewHolder holder = (ViewHolder) view.getTag();

        // Recycled rows keep their old visibility, so both branches are needed: a cancelled event
        // hides the row and any other event shows it again.
        if (event.getIsCanceled() && holder.rootLayout != null) {
            holder.rootLayout.setVisibility(View.GONE);
        } else if (holder.rootLayout != null) {
            holder.rootLayout.setVisibility(View.VISIBLE);
        }

        if (holder.categoryText != null) {
            CategoryIconResource cir = new CategoryIconResource();
            cir.setContext(context);
            holder.categoryText.setText(cir.nameCategories(event.getCategoryId()));
        }

        if (holder.categoryIcon != null) {
            CategoryIconResource cir = new CategoryIconResource();
            cir.setContext(context);
            holder.categoryIcon.setImageResource(cir.activeForCategory(event.getCategoryId()));
        }

        if (holder.joinButton != null) {
            // The listener is set again on every bind so that a recycled button opens the dialog
            // for this row's event and not the one it showed before.
            holder.joinButton.setOnClickListener(makeJoinClickListener(event.getId()));
            // Joining is offered in any state except PARTICIPATING or REQUEST_PENDING.
            boolean canJoin = event.getState() != EventState.PARTICIPATING
                    && event.getState() != EventState.REQUEST_PENDING;
            holder.joinButton.setVisibility(canJoin ? View.VISIBLE : View.GONE);
        }

        if (holder.chatButton != null) {
            holder.chatButton.setOnClickListener(makeChatClickListener(
                    event.getId(), event.getOrganiserId()));
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the cursor's "_id" column, so they stay the same for an event as long as
        // that column does.
        return true;
    }

    /**
     * Fetches the event ID for the event at the given position in the list.
     * @param position index of the item
     * @return event ID
     */
    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();

        // The cursor is shared with binding, so its position is saved and restored to leave
        // iteration where the caller had it.
        int oldPosition = c.getPosition();
        c.moveToPosition(position);
        long id = c.getLong(c.getColumnIndexOrThrow("_id"));
        c.moveToPosition(oldPosition);
        return id;
    }

    private View.OnClickListener makeJoinClickListener(final long eventId) {
        return view -> {
            FlurryAgent.logEvent("Join Button Clicked");
            // Casting to Activity throws if the adapter was built with a context that is not an
            // Activity.
            JoinEventDialogFragment.newInstance(eventId).show(((Activity)context).getFragmentManager(), null);
        };
    }

    private View.OnClickListener makeChatClickListener(final long eventId, final long organiserId) {
        return view -> {
            FlurryAgent.logEvent("Chat on Availability Clicked");
            // For example, event 12, organiser 7 and user 3 give the room name "e12-o7-u3".
            String eventMucName = "e" + String.valueOf(eventId) + "-o" + String.valueOf(organiserId)
                    + "-u" + String.valueOf(MyProfile.get(context).getId());

            EventChatActivity.start((Activity) context, eventMucName);
        };
    }

    private String prettyPrint(long begin, long end, boolean allDay) {
        // All-day ranges show only the date and weekday, and timed ranges also show the time.
        int flag = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        if (!allDay) flag |= DateUtils.FORMAT_SHOW_TIME;
        formatStringBuilder.setLength(0);
        return DateUtils.formatDateRange(context, periodFormatter, begin, end, flag).toString();
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_separator, null);
        }

        // header text is the event's start day relative to today
        EventRecord event = EventRecord.fromCursor((Cursor) this.getItem(position));
        // A minimum resolution of one day makes the text a day label, such as today or tomorrow,
        // rather than hours or minutes.
        CharSequence headerText = DateUtils.getRelativeTimeSpanString(
                event.getStart().getMillis(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
        ((TextView) convertView.findViewById(R.id.text_separator)).setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        EventRecord event = EventRecord.fromCursor((Cursor) this.getItem(position));
        // Day of year is the header key, so consecutive events starting on the same day of year
        // fall under one header.
        return event.getStart().getDayOfYear();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    private class ViewHolder {
        TextView categoryText;
        ImageView categoryIcon;
        ImageButton chatButton;
        ImageButton joinButton;
        LinearLayout rootLayout;
    }
}
