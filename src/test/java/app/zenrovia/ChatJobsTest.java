/*
 * Robolectric tests of the app's chat against a live chat server and backend. setUp registers Ann
 * as the organiser of a coffee event and Bob as its accepted guest, so the event's attendees' room
 * exists for both. Ann's or Bob's device runs the app, while separate XMPP connections from
 * phone() act as other users' phones that join rooms, send messages and wait for them. stored()
 * reads the app database to see what the chat service saved. chatPage and openEventChat walk
 * through the event details' chat page to open a room. tearDown stops the chat service and
 * disconnects every phone that was opened.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.chat.ChatOverviewActivity;
import app.zenrovia.chat.ChatService;
import app.zenrovia.chat.EventChatActivity;
import app.zenrovia.chat.EventChatOverviewFragment;
import app.zenrovia.controller.Session;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.UserDatabase;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 36-38: the chat session and its stored room messages, the chat overview, an event's room. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Appended to a room name to form the room's full JID on the server; invitations sent by the
     * app arrive with the same suffix.
     */
    private static final String ROOM_HOST = "@event.203.0.113.10";

    private Context context;
    /**
     * Every connection made by phone() is kept here, so tearDown can disconnect it even when a
     * test fails halfway.
     */
    private final List<XMPPTCPConnection> phones = new ArrayList<>();
    private Backend.User ann;
    private Backend.User bob;
    /**
     * Id of the coffee event made in setUp; most room names below are derived from it.
     */
    private long eventId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Backend.url();
        Host.phoneBook();
        // a fresh device: the app's database stays open across tests
        DatabaseFactory.wipeAll(context);
        ann = Backend.register("Ann", "Organiser");
        bob = Backend.register("Bob", "Guest");
        // Later assertions depend on these names, for example the row title "Bob Guest", and on
        // Ann being the organiser.
        eventId = coffee();
    }

    @After
    public void tearDown() throws Exception {
        ChatService.stop(context);
        Host.settle();
        for (XMPPTCPConnection phone : phones) {
            // Skips connections that are already closed.
            if (phone.isConnected()) {
                phone.disconnect();
            }
        }
    }

    /** Ann organises a coffee Bob takes part in. */
    private long coffee() {
        JsonObject event = new JsonObject();
        event.addProperty("category_id", 27);
        // Starts an hour from now and ends an hour after that, so the event is still upcoming when
        // the app syncs.
        event.addProperty("begin_time", Instant.now().plusSeconds(3600).toString());
        event.addProperty("end_time", Instant.now().plusSeconds(7200).toString());
        event.addProperty("name", "Coffee at the corner");
        event.addProperty("latitude", 52.5);
        event.addProperty("longitude", 13.4);
        // Ann creates the event, Bob applies, and Ann accepts the application, which makes Bob an
        // attendee. Each call makes a new event with its own id, and the network-change test uses
        // this for a second room.
        long id = ann.call("POST", "/events", event.toString()).getAsJsonObject().get("id").getAsLong();
        long application = bob.call("POST", "/applications", "{\"event_id\":" + id + "}")
                .getAsJsonObject().get("id").getAsLong();
        ann.call("PATCH", "/applications/" + application, "{\"accepted\":true}");
        return id;
    }

    /** The device signed in as the user and synced, which stores the user's events and starts the chat. */
    private void signIn(Backend.User user) {
        Backend.signIn(user);
        Backend.sync();
        // Settling after the sync lets the chat session start and join the event rooms before the
        // test goes on.
        Host.settle();
    }

    private void networkChanges() {
        // The broadcast the network-change test relies on to restart the chat session.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
    }

    private String attendeesRoom() {
        return attendeesRoom(eventId);
    }

    private static String attendeesRoom(long event) {
        // Event 42 gives "e42-attendees".
        return "e" + event + "-attendees";
    }

    private long stored(String room) {
        // Counts the messages the app stored under that room name, read straight from its
        // database.
        return DatabaseFactory.getChatDatabase(context).countMessagesInMuc(room);
    }

    /** The chat nick the app gives a user: the local part of the jabber id. */
    private static String nick(Backend.User user) {
        // Asks the server for the jabber id on each call. A user with id 5 and jabber id "abc"
        // gets the nick "5_abc".
        return user.id + "_" + user.call("GET", "/my_user_android", null).getAsJsonObject().get("jabber_id").getAsString();
    }

    /** Another phone's chat client, logged in as the user the way the app logs in. */
    private XMPPTCPConnection phone(Backend.User user) throws Exception {
        // The host comes from a system property; the third argument is the XMPP service name,
        // which ROOM_HOST also ends in.
        ConnectionConfiguration conf = new ConnectionConfiguration(System.getProperty("zenrovia.chat.host"), 5222, "203.0.113.10");
        // Requires TLS, so the connection fails rather than going on unencrypted.
        conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnection connection = new XMPPTCPConnection(conf);
        // Recorded before connecting, so tearDown still reaches a connection whose login throws.
        phones.add(connection);
        connection.connect();
        // Uses the chat password the backend gives the user and the resource "phone", which keeps
        // these sessions apart from the app's own resources that the logout test filters on.
        connection.login(nick(user), user.call("GET", "/my_user_android", null).getAsJsonObject()
                .get("chat_password").getAsString(), "phone");
        return connection;
    }

    /** Joins the room as the app does, creating it when it is not there yet. */
    private MultiUserChat join(XMPPTCPConnection phone, Backend.User user, String room) throws Exception {
        MultiUserChat muc = new MultiUserChat(phone, room + ROOM_HOST);
        // createOrJoin returns true when this call created the room. A new room stays locked until
        // it is configured, and submitting an empty submit form accepts the server's defaults so
        // others can enter.
        if (muc.createOrJoin(nick(user))) {
            muc.sendConfigurationForm(new Form("submit"));
        }
        return muc;
    }

    /** The next message with a text the other phone gets in the room, waiting at most ten seconds. */
    private static Message nextText(MultiUserChat muc) {
        // One ten-second deadline covers the whole loop: if a message without a body comes after
        // three seconds, the next wait is about seven seconds.
        long end = System.currentTimeMillis() + 10000;
        for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
            Message message = muc.nextMessage(left);
            // Room messages without a body, such as subject changes, are passed over.
            if (message != null && message.getBody() != null) {
                return message;
            }
        }
        // Reached only once the deadline has passed without any message that has a body.
        throw new AssertionError("no message in time");
    }

    @Test
    public void job36_chatServiceStoresTheMessagesOfMyEventsRoom() throws Exception {
        // Only Ann's device runs the app here, so it is the app's session that must store Bob's
        // message.
        signIn(ann);
        MultiUserChat bobsRoom = join(phone(bob), bob, attendeesRoom());
        bobsRoom.sendMessage("Hello from Bob");
        Host.await(() -> stored(attendeesRoom()) == 1);

        Cursor row = DatabaseFactory.getChatDatabase(context).getChatMessages(attendeesRoom());
        assertTrue(row.moveToFirst());
        // The sender column holds Bob's nick in the room, not his display name.
        assertEquals(nick(bob), row.getString(row.getColumnIndexOrThrow(ChatDatabase.SENDER)));
        assertEquals("Hello from Bob", row.getString(row.getColumnIndexOrThrow(ChatDatabase.BODY)));
        row.close();
        // the unknown sender is fetched from the server
        Host.await(() -> UserDatabase.getUser(context, bob.id) != null);
    }

    @Test
    public void job37_chatOverviewListsTheRoomWithItsLastMessageAndOpensIt() throws Exception {
        signIn(ann);
        join(phone(bob), bob, attendeesRoom()).sendMessage("See you at ten");
        // Also waits for Bob's profile, because the overview row puts his name before the message.
        Host.await(() -> stored(attendeesRoom()) == 1 && UserDatabase.getUser(context, bob.id) != null);

        // as a chat notification opens it
        ChatOverviewActivity overview = Robolectric.buildActivity(ChatOverviewActivity.class).setup().get();
        Host.settle();
        ListView list = overview.findViewById(R.id.list_chats);
        // There is one row, because the coffee's attendees' room is the only room with a message.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(context.getString(R.string.event_chat_activity_group_chat), text(row, R.id.text_chat_thread_title));
        assertEquals("Coffee at the corner", text(row, R.id.text_chat_thread_event));
        // The last-message line is the sender's stored name, a colon and the body. The unread
        // badge shows 1 because the room has not been opened yet.
        assertEquals(UserDatabase.getUser(context, bob.id).getName() + ": See you at ten",
                text(row, R.id.text_chat_thread_last_message));
        assertEquals("1", text(row, R.id.text_chat_thread_unread));

        row.performClick();
        Intent next = shadowOf(overview).getNextStartedActivity();
        assertEquals(EventChatActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the bare room name, without ROOM_HOST, in the muc_jid extra.
        assertEquals(attendeesRoom(), next.getStringExtra("muc_jid"));
    }

    @Test
    public void job38_eventChatSendsIntoTheRoomAndShowsItsMessages() throws Exception {
        signIn(ann);
        MultiUserChat bobsRoom = join(phone(bob), bob, attendeesRoom());
        // Row 0 of the chat page is the attendees' room for every viewer.
        EventChatActivity chat = openEventChat(0);
        // The action bar's custom view shows the room title, with the event name as its subtitle.
        assertEquals(context.getString(R.string.event_chat_activity_group_chat), text(chat.getActionBar().getCustomView(), R.id.title_chat));
        assertEquals("Coffee at the corner", text(chat.getActionBar().getCustomView(), R.id.subtitle_chat));

        ((EditText) chat.findViewById(R.id.text_message_input)).setText("Hi Bob");
        chat.findViewById(R.id.button_send).performClick();
        // Bob's phone must receive the text Ann's app sent, which shows that the send went through
        // the room.
        assertEquals("Hi Bob", nextText(bobsRoom).getBody());
        bobsRoom.sendMessage("Hi Ann");

        ListView messages = chat.findViewById(R.id.list_chat);
        // The list fills asynchronously; two rows means both the sent and the received message
        // were stored and loaded.
        Host.await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        // The app's own message comes first, in send order, and only the received row carries a
        // sender label.
        assertEquals("Hi Bob", text(messages.getAdapter().getView(0, null, messages), R.id.text_chat_message_body));
        View received = messages.getAdapter().getView(1, null, messages);
        assertEquals("Hi Ann", text(received, R.id.text_chat_message_body));
        assertNotNull(received.findViewById(R.id.text_chat_message_sender));
        // the open room is read
        assertEquals(0, DatabaseFactory.getChatDatabase(context).getCountUnreadChats());
        // Sending clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.text_message_input)).getText().toString());
    }

    @Test
    public void networkChangeRestartsTheChatIntoNewEventsRoomsAndStoresReplayedMessagesOnce() throws Exception {
        signIn(ann);
        XMPPTCPConnection bobsPhone = phone(bob);
        MultiUserChat first = join(bobsPhone, bob, attendeesRoom());
        // This first message reaches the app while it is still in its original rooms.
        first.sendMessage("One");
        Host.await(() -> stored(attendeesRoom()) == 1);
        // a second event arrives with the next sync, while the chat keeps running
        long cake = coffee();
        // The sync stores the new event while the chat keeps running, so the app is only expected
        // to enter the new room after a restart.
        Backend.sync();
        Host.settle();
        // Bob writes into the new room before the restart, so the app can get this message only as
        // room history when it joins.
        join(bobsPhone, bob, attendeesRoom(cake)).sendMessage("Who brings cake?");

        // The connectivity broadcast restarts the chat session, which joins both rooms again.
        networkChanges();
        Host.await(() -> stored(attendeesRoom(cake)) == 1);
        // the first room's history comes again on rejoining, before the next message
        first.sendMessage("Two");
        // Waits for at least two messages and then requires exactly two. "One" comes back in the
        // first room's history on rejoining, and storing it again would give three.
        Host.await(() -> stored(attendeesRoom()) >= 2);
        assertEquals(2, stored(attendeesRoom()));
    }

    @Test
    public void returnFromBackgroundRestartsTheEndedChatAndStoresMissedMessagesWithTheirTime() throws Exception {
        signIn(ann);
        // Setting up and then pausing the overview takes the app to the background.
        ActivityController<ChatOverviewActivity> overview = Robolectric.buildActivity(ChatOverviewActivity.class).setup();
        overview.pause();
        // the system ends the chat while the app is in the background
        ChatService.stop(context);
        Host.settle();
        // Taken before Bob sends, as the lower bound for the stored time.
        long sent = System.currentTimeMillis();
        join(phone(bob), bob, attendeesRoom()).sendMessage("Are you there?");
        // Waits for the application to flag that it is in the background, so the resume below
        // counts as a return.
        Host.await(() -> ((ZenroviaApplication) context).wasInBackground);

        // Bob sent before this moment, so a stored time at or after it would be the time of
        // receipt rather than the time of sending.
        long back = System.currentTimeMillis();
        overview.resume();
        Host.await(() -> stored(attendeesRoom()) == 1);
        Cursor row = DatabaseFactory.getChatDatabase(context).getChatMessages(attendeesRoom());
        assertTrue(row.moveToFirst());
        long time = row.getLong(row.getColumnIndexOrThrow(ChatDatabase.TIMESTAMP));
        row.close();
        // Allows one second before the send for clock differences. For example, with sent at 10000
        // ms the stored time must lie between 9000 ms and just below back.
        assertTrue("stored at " + time + ", sent at " + sent, time >= sent - 1000 && time < back);
        ListView list = overview.get().findViewById(R.id.list_chats);
        // The resumed overview lists the room once its message is stored.
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @Test
    public void loggingOutWhileTheChatConnectsEndsTheChatSession() throws Exception {
        // Ann's other phone sees the presence of her sessions
        BlockingQueue<Presence> device = new LinkedBlockingQueue<>();
        // Only presences from resources containing the app's prefix are queued, so presences of
        // this phone and of anyone else are ignored.
        phone(ann).addPacketListener(presence -> {
            if (presence.getFrom().contains("/Zenrovia-Android-")) {
                device.add((Presence) presence);
            }
        }, new PacketTypeFilter(Presence.class));
        // Signing in after the listener is in place means the app's available presence cannot be
        // missed.
        signIn(ann);

        // Logging out right after sign-in lands while the chat session may still be connecting.
        Session.logout(context);
        Host.settle();
        // First the app's session appears, and within another ten seconds it must go away; a null
        // second poll means the session stayed.
        assertEquals(Presence.Type.available, device.poll(10, TimeUnit.SECONDS).getType());
        Presence next = device.poll(10, TimeUnit.SECONDS);
        assertNotNull("the session stays", next);
        assertEquals(Presence.Type.unavailable, next.getType());
    }

    @Test
    public void organiserChatOpenedFromTheEventInvitesTheOrganiser() throws Exception {
        // Bob, the attendee, runs the app here, so row 1 of his chat page is his room with the
        // organiser.
        signIn(bob);
        XMPPTCPConnection annsPhone = phone(ann);
        BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        // Records the room JID of every invitation that reaches Ann's phone.
        MultiUserChat.addInvitationListener(annsPhone, (connection, room, inviter, reason, password, message) -> invitations.add(room));

        EventChatActivity chat = openEventChat(1);
        View header = chat.getActionBar().getCustomView();
        assertEquals(context.getString(R.string.event_chat_activity_organizer_chat), text(header, R.id.title_chat));
        assertEquals("Coffee at the corner", text(header, R.id.subtitle_chat));
        // Private room pattern: event id, organiser nick after "-o", attendee nick after "-u".
        // Event 42 with nicks "1_a" and "2_b" gives "e42-o1_a-u2_b".
        String room = "e" + eventId + "-o" + nick(ann) + "-u" + nick(bob);
        // Opening the room must invite Ann, naming the room by its full JID.
        assertEquals(room + ROOM_HOST, invitations.poll(10, TimeUnit.SECONDS));

        // Ann enters the room she was invited to, after which Bob's send must reach her.
        MultiUserChat annsRoom = join(annsPhone, ann, room);
        ((EditText) chat.findViewById(R.id.text_message_input)).setText("Is there parking?");
        chat.findViewById(R.id.button_send).performClick();
        assertEquals("Is there parking?", nextText(annsRoom).getBody());
        // The sent message is also stored on Bob's device under the private room name.
        Host.await(() -> stored(room) == 1);
    }

    @Test
    public void organisersPrivateRoomIsNamedAfterTheAttendeeWhenTheOrganiserWroteLast() throws Exception {
        signIn(ann);
        // The same name the app builds for Bob's chat with the organiser, made here from Bob's
        // phone instead.
        String room = "e" + eventId + "-o" + nick(ann) + "-u" + nick(bob);
        MultiUserChat bobsRoom = join(phone(bob), bob, room);
        // Invites Ann's bare account, so her running app hears of the room.
        bobsRoom.invite(nick(ann) + "@203.0.113.10", "question");
        bobsRoom.sendMessage("Is there parking?");
        // Waits until Ann's device has stored the question and knows Bob's profile, which the row
        // title needs.
        Host.await(() -> stored(room) == 1 && UserDatabase.getUser(context, bob.id) != null);

        // On the organiser's device, row 1 is the first stored private room of the event, here the
        // only one.
        EventChatActivity chat = openEventChat(1);
        ((EditText) chat.findViewById(R.id.text_message_input)).setText("Yes, behind the house");
        chat.findViewById(R.id.button_send).performClick();
        // After Ann's reply the latest message is hers, yet the row must still be titled after
        // Bob.
        Host.await(() -> stored(room) == 2);

        assertEquals(context.getString(R.string.event_chat_activity_private_chat) + ": Bob Guest",
                chatPage().getAdapter().getItem(1));
    }

    /**
     * From the home screen, whose stream stores the event with its organiser, opens the event's
     * details on the chat page as the stream's chat button does, and picks a room.
     */
    private EventChatActivity openEventChat(int position) {
        ListView rooms = chatPage();
        // The clicked row view is freshly made; the fragment's listener chooses the room by
        // position only.
        rooms.performItemClick(rooms.getAdapter().getView(position, null, rooms), position, position);
        // The fragment starts the chat from the details activity, so that activity's next started
        // intent is used to build a real EventChatActivity.
        EventChatActivity chat = Robolectric.buildActivity(EventChatActivity.class,
                shadowOf((EventDetailsActivity) rooms.getContext()).getNextStartedActivity()).setup().get();
        // Waits for the send button to be enabled, so the tests can type and send right away.
        Host.await(() -> chat.findViewById(R.id.button_send).isEnabled());
        return chat;
    }

    /** The list of rooms on the event details' chat page. */
    private ListView chatPage() {
        // Each call builds a new home screen and new details. The wait below holds until the
        // stored event's organiser has a jabber id.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> EventDatabase.getEvent(context, eventId).getOrganiser().getJabberId() != null);
        Intent intent = new Intent(context, EventDetailsActivity.class)
                .putExtra(EventDetailsActivity.EVENT_ID, eventId).putExtra(EventDetailsActivity.SHOW_TAB, 2);
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        Host.settle();
        ListView rooms = null;
        // Looks for the chat fragment among the details' fragments; its view is the room list
        // itself. The result is null if no such fragment is attached.
        for (android.app.Fragment fragment : details.getFragmentManager().getFragments()) {
            if (fragment instanceof EventChatOverviewFragment) {
                rooms = (ListView) fragment.getView();
            }
        }
        return rooms;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException when the id names a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
