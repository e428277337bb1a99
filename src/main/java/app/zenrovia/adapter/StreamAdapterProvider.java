/*
 * Holds three cursors set by the caller, one for the map, one for lists and one for phone
 * contacts, and builds a fresh adapter over the current cursor each time a getter is called. Each
 * setter must run before its matching getter, or the adapter receives a null cursor. The list
 * cursor is shared by six list adapters, which differ in adapter class and layout.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListAdapter;

import app.zenrovia.R;
import app.zenrovia.chat.adapter.MarkerAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StreamAdapterProvider {

    private Cursor mapCursor;
    private Cursor listCursor;
    private Cursor phoneContactCursor;

    private final Context context;
    private int listLayoutResourceId;

    public StreamAdapterProvider(Context context, int listLayoutResourceId) {
        super();
        this.context = context;
        this.listLayoutResourceId = listLayoutResourceId;
    }

    public void setListCursor(Cursor cursor) {
        listCursor = cursor;
    }

    public void setMapCursor(Cursor cursor) {
        mapCursor = cursor;
    }

    public void setPhoneContactsCursor(Cursor cursor) {
        phoneContactCursor = cursor;
    }

    public MarkerAdapter getMapMarkerAdapter() {
        return new EventMarkerAdapter(context, mapCursor);
    }

    /**
     * Only this getter and getMyEventsListAdapter use the layout given to the constructor; the
     * four home getters below each pass a fixed layout.
     */
    public ListAdapter getListAdapter() {
        return new EventCursorAdapter(context, listCursor, listLayoutResourceId);
    }

    public StickyListHeadersAdapter getMyEventsListAdapter() {
        return new MyEventsCursorAdapter(context, listCursor, listLayoutResourceId);
    }

    public ListAdapter getListAdapterWalkingDistance() {
        return new EventHomeCursorAdapter(context, listCursor, R.layout.item_event_list_square_walking_distance);
    }

    public ListAdapter getListAdapterNearby() {
        return new EventHomeCursorAdapter(context, listCursor, R.layout.item_event_list_square_nearby);
    }

    public ListAdapter getListAdapterFarAway() {
        return new EventHomeCursorAdapter(context, listCursor, R.layout.item_event_list_square_far_away);
    }

    public ListAdapter getListAdapterFarFarAway() {
        return new EventHomeCursorAdapter(context, listCursor, R.layout.item_event_list_square_far_far_away);
    }


    /**
     * Uses the phone-contacts layout, the only layout for which PhoneContactsCursorAdapter fills
     * in row data.
     */
    public ListAdapter getListAdapterPhoneContacts() {
        return new PhoneContactsCursorAdapter(context, phoneContactCursor, R.layout.item_event_list_square_phone_contacts);
    }


    public Cursor getMapCursor() {
        return mapCursor;
    }
}
