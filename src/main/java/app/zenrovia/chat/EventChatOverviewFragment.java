/*
 * Lists the chat rooms of one event as a plain list and starts the chat screen for the tapped
 * room. The event comes in through the fragment arguments, and the stored chats come in through a
 * cursor loader. onLoadFinished rebuilds two lists that run in parallel: the row titles go to the
 * adapter, and the room keys are read by the click listener, by position. A null key starts the
 * participants chat, an empty key starts the organiser chat for the event, and any other key is
 * opened directly as a room JID.
 */
package app.zenrovia.chat;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.zenrovia.R;
import app.zenrovia.chat.adapter.ChatThreadsCursorAdapter;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.util.JabberIdUtil;
import app.zenrovia.util.MyProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat page of an event's details: lists the event's rooms (the attendees' room, the private
 * room with the organiser, and for the organiser each stored private room) and opens the picked
 * one.
 */
public class EventChatOverviewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String ARG_EVENT = "event";

    private EventDatabase.EventRecord event;
    private ListView chatList;
    /**
     * Holds one key per row, in row order, so a clicked position maps back to a room. It must stay
     * the same length as the titles handed to the adapter.
     */
    private final List<String> roomJids = new ArrayList<>();

    public static EventChatOverviewFragment newInstance(EventDatabase.EventRecord event) {
        EventChatOverviewFragment fragment = new EventChatOverviewFragment();
        Bundle args = new Bundle();
        // Putting the event in the arguments lets it come back when the system recreates the
        // fragment.
        args.putSerializable(ARG_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a fragment made by newInstance; otherwise there are no arguments to read.
        event = (EventDatabase.EventRecord) getArguments().getSerializable(ARG_EVENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chatList = new ListView(getActivity());
        chatList.setOnItemClickListener((parent, view, position, id) -> {
            String roomJid = roomJids.get(position);
            if (roomJid == null) {
                EventChatActivity.start(getActivity(), event.getId(), EventChatActivity.CHAT_TYPE_PARTICIPANTS, null);
            } else if (roomJid.isEmpty()) {
                EventChatActivity.start(getActivity(), event.getId(), EventChatActivity.CHAT_TYPE_ORGANIZER, null);
            } else {
                EventChatActivity.start(getActivity(), roomJid);
            }
        });
        // Loader id 0 is reused when the view is recreated, so the cursor that was already loaded
        // is delivered again instead of a new query being run.
        getLoaderManager().initLoader(0, null, this);
        // The bare ListView is the fragment's whole view, so callers can cast getView() to
        // ListView.
        return chatList;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GenericCursorLoader(getActivity(), () -> DatabaseFactory.getChatDatabase(getActivity().getApplicationContext()).getAllChats());
    }

    /**
     * Rebuilds the rows: null stands for the attendees' room, "" for my room with the organiser,
     * anything else is the JID of a stored private room of this event.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor chats) {
        List<String> titles = new ArrayList<>();
        roomJids.clear();
        titles.add(getString(R.string.event_chat_activity_group_chat));
        roomJids.add(null);
        // An event with no organiser id never counts as mine. Example: the organiser of an event
        // with two stored rooms gets three rows (group, private, private), and anyone else gets
        // exactly two.
        boolean isOrganiser = event.getOrganiserId() != null
                && event.getOrganiserId() == MyProfile.get(getActivity()).getId();
        if (!isOrganiser) {
            titles.add(getString(R.string.event_chat_activity_organizer_chat));
            roomJids.add("");
        } else {
            int nameIndex = chats.getColumnIndexOrThrow(ChatDatabase.CHAT_NAME);
            // Rewinds first, because a cursor delivered again may have been left past its last row
            // by an earlier pass.
            chats.moveToPosition(-1);
            while (chats.moveToNext()) {
                String chatName = chats.getString(nameIndex);
                // Keeps only organiser rooms whose JID names this event, because rooms of other
                // events come from the same query.
                if (JabberIdUtil.isOrganiserChat(chatName)
                        && JabberIdUtil.getEventIdFromJid(chatName) == event.getId()) {
                    // named after the attendee, whoever sent the room's latest message
                    UserDatabase.UserRecord attendee = ChatThreadsCursorAdapter.getChatPartner(getActivity(), chatName);
                    titles.add(getString(R.string.event_chat_activity_private_chat) + (attendee != null ? ": " + attendee.getName() : ""));
                    roomJids.add(chatName);
                }
            }
        }
        // A new adapter per load replaces all rows at once, matching the roomJids list that was
        // just rebuilt.
        chatList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
