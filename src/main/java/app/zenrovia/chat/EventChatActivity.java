/*
 * Shows one event chat. The activity reads from its intent either an event id with a chat type and
 * participant JID, or a room JID alone, and hands the same values to an EventChatMucFragment,
 * which runs the chat. It then fills a custom action bar. For attendee rooms the header opens the
 * event details. For other rooms the partner's user id is parsed from the room name, their avatar
 * is loaded, and tapping it opens their profile. The hardware back key returns to the chat
 * overview instead of the previous screen.
 */
package app.zenrovia.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.BaseInOutAppActivity;
import app.zenrovia.EventDetailsActivity;
import app.zenrovia.R;
import app.zenrovia.UserActivity;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.EventUtil;
import app.zenrovia.util.JabberIdUtil;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.StringChooser;

import com.flurry.android.FlurryAgent;

public class EventChatActivity extends BaseInOutAppActivity {

	/**
	 * Chat types passed in the intent; any value other than CHAT_TYPE_ORGANIZER selects the
	 * participants room when the room is derived from the event.
	 */
	public static final int CHAT_TYPE_ORGANIZER = 0;
	public static final int CHAT_TYPE_PARTICIPANTS = 1;

	private static final String EXTRA_EVENT_ID = "event_id";
	private static final String EXTRA_CHAT_TYPE = "chat_type";
	private static final String EXTRA_PARTICIPANT_JID = "participant";
	private static final String EXTRA_MUC_JID = "muc_jid";
	/**
	 * Key under which the partner's user id is handed to UserActivity; this activity never reads
	 * it.
	 */
	private static final String EXTRA_USER_ID = "user_id";


	private ImageButton chatProfileButton;
	private TextView titleChat;
	private TextView subtitleChat;
	private ImageView backButton;

	private UserDatabase userDatabase;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_chat);

		// Missing extras fall back to -1, which is what a launch through start(Activity, String)
		// leaves for both the event id and the chat type.
		Long eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1L);
		int chatType = getIntent().getIntExtra(EXTRA_CHAT_TYPE, -1);
		String participantJid = getIntent().getStringExtra(EXTRA_PARTICIPANT_JID);
		String mucJid = getIntent().getStringExtra(EXTRA_MUC_JID);
		// May be null, for example with the -1 id of a JID launch; the event is then looked up
		// again from the room name below.
		EventDatabase.EventRecord event = EventDatabase.getEvent(this, eventId);
		UserDatabase.UserRecord userRecord;
		// Starts as the full room JID and is cut down to its local part further below. Opened by
		// event id, it is the room the fragment derives from the chat type and participant.
		String mucName = mucJid != null ? mucJid : chatType != CHAT_TYPE_ORGANIZER
				? JabberIdUtil.getParticipantsChatroomJid(eventId)
				: JabberIdUtil.getOrganiserChatroomJid(StringChooser.choose(participantJid).or(MyProfile.get(this).getJabberId()).orNull(),
						eventId, event.getOrganiser().getJabberId());
		// Sentinel checked in the group-chat title branch: it stays "0" unless a room opened by
		// JID is an organiser chat, in which case it holds the private-chat string.
		String chatHeaderName = "0";

		// Id of the current user
		Long myID = MyProfile.get(this).getId();

		ActionBar ab = getActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setCustomView(R.layout.chat_action_bar);
		View custom = ab.getCustomView();
		this.chatProfileButton = (ImageButton) custom.findViewById(R.id.button_chat_profile);
		this.titleChat = (TextView) custom.findViewById(R.id.title_chat);
		this.subtitleChat = (TextView) custom.findViewById(R.id.subtitle_chat);
		this.backButton = (ImageView) custom.findViewById(R.id.button_back);

		final EventChatMucFragment fragment;
		if (mucJid == null) {
			fragment = EventChatMucFragment.newInstance(eventId, chatType, participantJid);
		} else {
			fragment = EventChatMucFragment.newInstance(mucJid);
			if(JabberIdUtil.isOrganiserChat(mucJid)){
				chatHeaderName = getResources().getString(R.string.event_chat_activity_private_chat);
			}
		}
		// The fragment joins the room itself; the activity only parses the same JID for its
		// header.
		getFragmentManager().beginTransaction().replace(R.id.container_chat_fragment, fragment).commit();

		// Resolve Event from the chat JID if it was not found by its id
		if (event == null) {
			// Only reached when the id lookup failed.
			Long eventIdFromJid = JabberIdUtil.getEventIdFromJid(mucName);
			// The event id is parsed from the full room JID, since mucName still holds the domain
			// at this point.
			event = EventDatabase.getEvent(this, eventIdFromJid);
		}
		
		// Group chat: the chat header links to the event details
		if(mucName.contains("attendees")){
			chatProfileButton.setVisibility(View.INVISIBLE);
			if (event != null) {
				userRecord = UserDatabase.getUser(this, event.getOrganiserId());
				
				// implement OnClickListener for both interactive textfields in chat header to call EventDetailsActivity
				final EventDatabase.EventRecord chatEvent = event;
				
				titleChat.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EventDetailsActivity.start(EventChatActivity.this, chatEvent.getId());					
					}
					});	
				subtitleChat.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EventDetailsActivity.start(EventChatActivity.this, chatEvent.getId());					
					}
					});												
			} else {
				userRecord = null;
			}
		}else{
		// The following lines extract the ids from the JabberID of the chat
		// and separates sender and receiver ids
			// Remove domain from JID
			if(mucName.contains("@") ){
				mucName = mucName.split("@")[0];
			}	
			String sender;
			String receiver;
			
			// For a name like x-o34-u56 the sender is 56 and the receiver 34; with a suffix, as in
			// x-o34-u56_k, the part after "_" is dropped first, giving the same two ids.
			if(mucName.contains("_")){
				sender = mucName.split("-u")[1].split("_")[0];
				receiver = mucName.split("_")[0].split("-u")[0].split("-o")[1];
			}else{
				sender = mucName.split("-u")[1];
				receiver = mucName.split("-u")[0].split("-o")[1];
			}
	
			String partnerId;
			// One of the user is himself
			if (sender.equals(String.valueOf(myID))) {
				partnerId = receiver;
			} else {
				partnerId = sender;
			}
			// Get User from database and display profile picture
			userRecord = UserDatabase.getUser(this, Long.valueOf(partnerId));
		}
		// Open Chatpartner profile
		if (userRecord != null && userRecord.getAvatarUrl() != null) {

			// Get Avatar Url to load avatar
			String avatarUrl = userRecord.getAvatarUrl();
			// The avatar and click handler are only set when a user record with an avatar URL was
			// found; otherwise the button keeps its layout state.
			AvatarUtil.load(this, avatarUrl, chatProfileButton);

			// Logs the tap to Flurry and opens the partner's UserActivity with their id.
			chatProfileButton.setOnClickListener((v) -> {
				FlurryAgent.logEvent("User Profile on Chat Clicked");
				Intent intent = new Intent(this, UserActivity.class);
				intent.putExtra(EXTRA_USER_ID, userRecord.getId());
				startActivity(intent);
			});
		}
		// Calls onBackPressed directly, so unlike the hardware back key it does not pass through
		// onKeyDown and does not jump to the chat overview.
		backButton.setOnClickListener((v) -> {
			onBackPressed();
		});
		// A JID launch carries chat type -1, so it always takes the group-chat branch below, even
		// for organiser rooms.
		if (chatType == CHAT_TYPE_ORGANIZER) {
			// Chat between organizer and participant
			if (MyProfile.get(getApplicationContext())
					.getId() == event.getOrganiserId().longValue()) {
				// The organiser sees the room as a private chat; anyone else sees it as the chat
				// with the organiser.
				titleChat.setText(getResources()
						.getString(R.string.event_chat_activity_private_chat));
				subtitleChat.setText(EventUtil.getEventDescription(
						getApplicationContext(), event));
				if (subtitleChat.getText().toString().contentEquals("")
						|| subtitleChat.getText().toString().isEmpty()) {
					// An empty event description hides the subtitle row instead of leaving a blank
					// line.
					subtitleChat.setVisibility(View.GONE);
				}
			} else {
				titleChat.setText(getResources().getString(
						R.string.event_chat_activity_organizer_chat));
				subtitleChat.setText(EventUtil.getEventDescription(
						getApplicationContext(), event));
				if (subtitleChat.getText().toString().contentEquals("")
						|| subtitleChat.getText().toString().isEmpty()) {
					subtitleChat.setVisibility(View.GONE);
				}
			}
		} else {
			// Group chat
			if(!chatHeaderName.contains("0")){
				titleChat.setText(getResources()
						.getString(R.string.event_chat_activity_private_chat));
			} else {
				titleChat.setText(getResources().getString(
						R.string.event_chat_activity_group_chat));
			}
			subtitleChat.setText(EventUtil.getEventDescription(
					getApplicationContext(), event));
		}
	}

	/**
	 * Opens the chat for an event; the fragment derives the room from the event, the chat type and
	 * the participant JID.
	 */
	public static void start(Activity activity, long eventId, int chatType,
							 String participantJid) {
		Intent intent = new Intent(activity, EventChatActivity.class);
		intent.putExtra(EXTRA_EVENT_ID, eventId);
		intent.putExtra(EXTRA_CHAT_TYPE, chatType);
		intent.putExtra(EXTRA_PARTICIPANT_JID, participantJid);
		activity.startActivity(intent);
	}

	/**
	 * Opens a chat by room JID only; the event id and chat type are absent and read back as -1.
	 */
	public static void start(Activity activity, String mucJID) {
		Intent intent = new Intent(activity, EventChatActivity.class);
		intent.putExtra(EXTRA_MUC_JID, mucJID);
		activity.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key is consumed and replaced by a start of ChatOverviewActivity;
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities stacked above an existing overview in the
		// task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this, ChatOverviewActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
