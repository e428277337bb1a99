/*
 * Runs one chat room. The fragment takes either a room JID or an event id, chat type and
 * participant JID as arguments; in onCreate it turns the latter into the organiser or participants
 * room JID, then binds the chat service. Once the service connects, it opens the room, invites
 * both sides of an organiser chat and enables the send button, and sending goes through the same
 * binder. A cursor loader reads the room's stored messages into the list, scrolls to the newest
 * and marks the thread read after every load. The service is unbound in onDestroy.
 */
package app.zenrovia.chat;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.zenrovia.IChatServiceInterface;
import app.zenrovia.R;
import app.zenrovia.chat.adapter.ChatMessageCursorAdapter;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.util.JabberIdUtil;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.StringChooser;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Event Chat Fragment used in Event Chat Activity, fragments encapsulates the implementation of a
 * message input box and list of current chat messages
 */
public class EventChatMucFragment extends Fragment
		implements
		ServiceConnection, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String ARG_EVENT_ID = "event_id";
	private static final String ARG_CHAT_TYPE = "chat_type";
	private static final String ARG_PARTICIPANT_JID = "particpant_jid";
	private static final String ARG_MUC_JID = "muc_jid";
	private static final String TAG = EventChatMucFragment.class.getSimpleName();

	private ChatMessageCursorAdapter chatAdapter;
	@InjectView(R.id.button_send)
	ImageView sendButton;
	@InjectView(R.id.list_chat)
	ListView chatListView;
	@InjectView(R.id.text_message_input)
	EditText messageText;

	/**
	 * Room JID shared by the service callbacks, the send handler, the loader and markChatRead; set
	 * in onCreate, and a null value leads to the no-chat notice in onServiceConnected.
	 */
	private String mucJabberId;
	/**
	 * Null until onServiceConnected; the send button stays disabled until then, so the click
	 * handler can use it.
	 */
	private IChatServiceInterface chatBinder;

	private EventDatabase.EventRecord event;
	private Long eventId;
	private int chatType;
	private String participantJid;

	public static EventChatMucFragment newInstance(Long eventId, int chatType,
	String participantJid) {
		EventChatMucFragment fragment = new EventChatMucFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_EVENT_ID, eventId);
		args.putInt(ARG_CHAT_TYPE, chatType);
		args.putString(ARG_PARTICIPANT_JID, participantJid);

		fragment.setArguments(args);
		return fragment;
	}

	public static EventChatMucFragment newInstance(String mucJid) {
		EventChatMucFragment fragment = new EventChatMucFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MUC_JID, mucJid);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Bundle.getLong returns 0 when the key is missing, as for a JID-only fragment;
			// eventId is then unused because mucJabberId is already set.
			eventId = getArguments().getLong(ARG_EVENT_ID);
			chatType = getArguments().getInt(ARG_CHAT_TYPE);
			participantJid = getArguments().getString(ARG_PARTICIPANT_JID);
			mucJabberId = getArguments().getString(ARG_MUC_JID);
		}
		// Prepare MUC chatroom
		if (mucJabberId == null) {
			event = EventDatabase.getEvent(getActivity(), eventId);
			// To resolve mucJID
			String ownUserJid = MyProfile.get(getActivity()).getJabberId();
			String organiserChatroomJid = JabberIdUtil.getOrganiserChatroomJid(
					StringChooser.choose(participantJid).or(ownUserJid).orNull(),
					event.getId(), event.getOrganiser().getJabberId());
			String participantsMuc = JabberIdUtil.getParticipantsChatroomJid(event.getId());
			mucJabberId = (chatType != EventChatActivity.CHAT_TYPE_ORGANIZER) ?
					participantsMuc : organiserChatroomJid;
		}
		// Bound here and unbound in onDestroy, so the binding spans the fragment's whole life.
		ChatService.bindChatService(getActivity(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_event_chat, container, false);
		ButterKnife.inject(this, rootView);
		// Stays disabled until onServiceConnected, because the click handler calls chatBinder.
		sendButton.setEnabled(false);

		// Initialize Listener to send data from input field when clicking send_button
		sendButton.setOnClickListener((v) -> {
			String message = messageText.getText().toString();
			// Only an empty string is rejected; whitespace-only text is sent as typed.
			if (message.isEmpty()) {
				messageText.setError(getResources().getString(R.string.event_chat_muc_fragment_please_enter_your_message_here));
			} else {
				messageText.setError(null);
				try {
					if (chatBinder.isConnected()) {
						chatBinder.sendMucMessage(mucJabberId, message);
					} else {
						// Returning here keeps the typed text, so it can be sent once the
						// connection is back.
						Crouton.showText(getActivity(), getResources().getString(R.string.event_chat_muc_fragment_network_is_blocking), Style.ALERT);
						return;
					}
				} catch (RemoteException e) {
					// A failed remote call is only logged; the input is still cleared below.
					Log.e(TAG, "Error while sending MUC Message", e);
				}
				messageText.setText("");
			}
		});

		// Loader id 0 is the only loader here, with this fragment as its callbacks.
		getLoaderManager().initLoader(0, null, this);

		return rootView;
	}

	/**
	 * Marks the current chat as read
	 */
	private void markChatRead() {
		ChatDatabase chatDatabase =
				DatabaseFactory.getChatDatabase(getActivity().getApplicationContext());
		// The thread is keyed by the room's local part, while the notification below is cancelled
		// by the full JID.
		DatabaseFactory.retryOnLocked(() -> chatDatabase.markThreadRead(mucJabberId.split("@")[0]));
		NotificationHelper.cancelChatNotification(getActivity(), mucJabberId);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		chatBinder = IChatServiceInterface.Stub.asInterface(service);
		// Without a room JID no room is opened and the send button stays disabled; an alert with
		// infinite duration is shown instead.
		if (mucJabberId != null) {
			try {
				chatBinder.openMuc(mucJabberId);
				// For an organiser chat, both the organiser and the participant, whose JIDs are
				// taken from the room JID, are invited using the room's local part.
				if (JabberIdUtil.isOrganiserChat(mucJabberId)) {
					chatBinder.inviteToMuc(JabberIdUtil.getOrganiserJid(mucJabberId),
							mucJabberId.split("@")[0]);
					chatBinder
							.inviteToMuc(JabberIdUtil.getParticipantJid(mucJabberId),
									mucJabberId.split("@")[0]);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Enabled even when a remote call above failed, since that exception is only printed.
			sendButton.setEnabled(true);
		} else {
			Crouton noChatroom = Crouton.makeText(getActivity(), getResources().getString(R.string.event_chat_muc_fragment_this_event_has_no_chat), Style.ALERT);
			noChatroom.setConfiguration(new Configuration.Builder().setDuration
					(Configuration.DURATION_INFINITE).build());
			noChatroom.show();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Sending is blocked again until the service reconnects.
		sendButton.setEnabled(false);
		Crouton.showText(getActivity(), getResources().getString(R.string.event_chat_muc_fragment_there_are_connection_issues), Style.ALERT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unbindService(this);
	}

	/**
	 * Event Chat Fragment Cursorloader implementation, to load and reload messages on event change
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query runs on each load and reads the messages stored for the full room JID.
		return new GenericCursorLoader(getActivity(), () -> {
			return DatabaseFactory.getChatDatabase(getActivity().getApplicationContext())
					.getChatMessages(mucJabberId);
		});
	}

	/**
	 * set cursoradapter where loaded data is swaped in
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first load creates the adapter with the user's own JID; later loads only swap in the
		// new cursor.
		if (chatAdapter == null) {
			chatAdapter =
					new ChatMessageCursorAdapter(getActivity(), data,
							MyProfile.get(getActivity()).getJabberId());
			chatListView.setAdapter(chatAdapter);
		} else {
			chatAdapter.swapCursor(data);
		}
		// Scrolls to the newest message, which is the last row.
		chatListView.setSelection(data.getCount() - 1);
		// Marking read after every load means messages arriving while the chat is open count as
		// read.
		markChatRead();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
