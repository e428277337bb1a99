/*
 * Turns incoming group chat messages into rows of the chat database and forwards them to per-room
 * listeners. onMucMessageReceived parses a sender ID and an event ID out of the sender string and
 * room name, starts background server lookups for an unknown sender or event, then stores the
 * message on an AsyncTask and, back on the main thread, calls the room's listener and notifies the
 * database of the change. Server status texts about locked, unlocked or non-anonymous rooms are
 * not stored. Any error reported by the chat layer stops ChatService.
 */
package app.zenrovia.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.util.DebugUtil;
import app.zenrovia.util.MyProfile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Receives muc chat messages by implementing {@link ChatManager.ChatCallbacks}
 * and stores them in the chat database.
 */
public class ChatReceiver implements ChatManager.ChatCallbacks {

    static final String TAG = ChatReceiver.class.getSimpleName();

    ChatDatabase chatDatabase;

    /**
     * Room listeners keyed by muc name; a later setMucListener for the same name replaces the
     * earlier one, and they are read in onPostExecute on the main thread.
     */
    Map<String, MucMessageListener> mucListeners = new HashMap<String, MucMessageListener>();


    private UserDatabase userDatabase;

    private EventDatabase eventDatabase;

    private CategoryDatabase categoryDatabase;

    private Context context;

    private long earliestNotificationTime = -1;

    public ChatReceiver(Context context) {
        this.context = context;
        this.chatDatabase = DatabaseFactory.getChatDatabase(context);
        userDatabase = DatabaseFactory.getUserDatabase(context);
        eventDatabase = DatabaseFactory.getEventDatabase(context);
        categoryDatabase = DatabaseFactory.getCategoryDatabase(context);
    }

    @Override
    public void onMucMessageReceived(String messageId, String mucName, String sender, String message, Date delayedTimestamp) {

        // 230[attendee_]180@<host>/4e0b97a2f021e0ba
        Log.i(TAG, String.format("onMucMessageReceived: (id:%s, sender:%s, message:%s, timestamp:%s, timestamp:%s)", messageId, sender, message, delayedTimestamp, (delayedTimestamp != null) ? delayedTimestamp.getTime() : "null"));

        final long myId = MyProfile.get(context).getId();
        // The local user's ID as text, compared with the parsed sender ID so that own messages
        // skip the user and event lookups.
        final String myIdString = Long.toString(myId);

        // if it is a group chat, there is a divider between the username
        // e.g. group chat user name is 180@<host>/4e0b97a2f021e0ba
        if (sender.contains("/")) {

            // Keeps only the text between the first and second slash, e.g. x@host/106_abc becomes
            // 106_abc, which the rules below then parse.
            sender = sender.split("/")[1];
        }

        final String finalSender = sender;

        // Without a server ID, one is derived from the message text and sender so the row still
        // gets a key.
        if (messageId == null || messageId.isEmpty()) {
            messageId = makeMessageId(message, sender);
            Log.i(TAG, "message id was null - made id:" + messageId);
        }
        final String finalMessageId = messageId;

        String eventId;
        final String senderID;

        // Extraction of the event Id from the muc name
        String buffer = mucName.split("-")[0];
        // The event ID is the text after the first 'e' of the part before the first hyphen, up to
        // any further 'e'; e.g. room e42-chat gives buffer e42 and event ID 42.
        eventId = buffer.split("e")[1];


        // Senders containing 'attendees' are system notices and get ID 0, which skips the user and
        // event lookups below.
        if (!sender.contains("attendees")) {
            // sender = appCompat-u180[-appCompat_123]||@<host> - only composes if a user himself send or got invited
            if (sender.contains("@")) {
                buffer = sender.split("@")[0];
                if (buffer.contains("_")) {
                    // Example: x-u180_5@host gives buffer x-u180_5, then 180_5 after -u, then 180
                    // before the underscore.
                    senderID = buffer.split("-u")[1].split("_")[0];
                } else {
                    // Example: u180@host gives buffer u180 and ID 180.
                    senderID = buffer.split("u")[1];
                }

                // sender = 106_4e0b97a2f021e0ba - only if an organiser got invited from someone else
            } else {
                // Example: 106_abc gives ID 106.
                senderID = sender.split("_")[0];
            }

            // if it is a zenrovia notification in the chat (ex: toggled private) - that doesn't come from a user
        } else {
            senderID = "0";
        }

        // Unknown senders are fetched from the server in the background; Long.valueOf requires the
        // parsed ID to be numeric.
        if (!senderID.equals(myIdString) && !senderID.equals("0") && !userDatabase.userExists(Long.valueOf(senderID))) {
            // the user is unknown and has to be added
            addAnonymousUser(senderID, context);
        }

        // if the message was sent by someone else and the event doesn't exist
        if (!senderID.equals(myIdString) && !senderID.equals("0") && !eventDatabase.eventExists(Long.valueOf(eventId))) {
            // then add the event to the database
            addEventForCategory(eventId, context);
        }


        AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {


            @Override
            protected Long doInBackground(Void... params) {
                Long result;
                long receivedTime = System.currentTimeMillis(), id;
                // Retries until the insert completes, sleeping 100 ms after each
                // SQLiteDatabaseLockedException; an interrupt during the sleep only shortens the
                // wait.
                while (true) {
                    try {
                        if (message.contains("This room is locked") ||
                                message.contains("This room is not anonymous") ||
                                message.contains("This room is now unlocked")) {
                            // -1 marks a status text that is not stored and later suppresses
                            // notifyChange.
                            result = -1L;
                        } else {
                            // The server's delay timestamp, when present, replaces the local
                            // receive time so the stored time is the one the server reports.
                            if (delayedTimestamp != null)
                                receivedTime = delayedTimestamp.getTime();

                            // Example: with now at 1,000,000,000 ms the cutoff is 913,600,000, so
                            // a message received at 900,000,000 is stored with tooOld set.
                            boolean tooOld = (getEarliestNotificationTime() > (receivedTime));


                            // Appending the time means the same text from the same sender at two
                            // different times yields two distinct IDs.
                            String messageid = finalMessageId + String.valueOf(receivedTime);

                            id = chatDatabase.addMucMessage(
                                    messageid, mucName, finalSender, message, tooOld, receivedTime);

                            result = id;
                        }
                        break;
                    } catch (SQLiteDatabaseLockedException ex) {
                        Log.e(TAG, "Database is locked, probably from the main process. Trying again in a moment.", ex);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // Continue
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Long id) {
                // Runs on the main thread; DebugUtil.measureTime times the block and logs the
                // duration.
                DebugUtil.measureTime(() -> {
                    MucMessageListener mucMessageListener = mucListeners.get(mucName);
                    if (mucMessageListener != null) {
                        // The room listener is called even for status texts that were not stored.
                        mucMessageListener.onMessageReceived(finalSender, message);
                    }
                    if (id != -1) {
                        chatDatabase.notifyChange();
                    }
                    return null;
                }, time -> Log.i(TAG, "onPostExecute: " + time));
            }
        };
        // execute uses AsyncTask's serial executor, so stores of successive messages run one after
        // another in arrival order.
        task.execute();
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "Chat Receiver - Error - Stopping Chat Service");
        // Any reported error shuts down the whole chat service, not only this receiver.
        ChatService.stop(context);
    }

    public void setMucListener(String mucName, MucMessageListener listener) {
        mucListeners.put(mucName, listener);
    }


    public void clearMucListeners() {
        // After this, messages are still stored but no room listener is called until one is set
        // again.
        mucListeners.clear();
    }

    /**
     * A fixed 24-hour window before now.
     */
    final long getEarliestNotificationTime() {
        // Returns time of yesterday.
        return (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Hashes the message bytes then the sender bytes with SHA-256; Arrays.toString renders the
     * digest as text like [12, -3, ...] and only its first 10 characters are kept. Without SHA-256
     * a random UUID is returned instead.
     */
    private String makeMessageId(String message, String sender) {

        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.i(TAG, "SHA-256 is not Available! Using random UUID");
            return UUID.randomUUID().toString();
        }

        // getBytes uses the platform default charset, so the hashed bytes depend on it.
        sha256.update(message.getBytes());
        sha256.update(sender.getBytes());
        return Arrays.toString(sha256.digest()).substring(0, 10);

    }

    private void addAnonymousUser(String sender, Context context) {

        // The network fetch runs in doInBackground; the database write happens in onPostExecute on
        // the main thread through retryOnLocked.
        AsyncTask<Void, Void, UserDatabase.UserRecord> asyncTask = new AsyncTask<Void, Void, UserDatabase.UserRecord>() {

            @Override
            protected UserDatabase.UserRecord doInBackground(Void... params) {

                // connect to the server to get the user info
                UserDTO senderDTO = ZenroviaConnection.get(context).getUser(Long.valueOf(sender));

                UserDatabase.UserRecord userRecord = DTOAdapter.getUserAdapter().convert(senderDTO);

                return userRecord;
            }

            @Override
            protected void onPostExecute(UserDatabase.UserRecord userRecord) {
                DatabaseFactory.retryOnLocked(() -> (ChatReceiver.this.userDatabase).insertOrUpdate(userRecord));
            }
        };

        // THREAD_POOL_EXECUTOR lets this lookup run in parallel instead of queueing behind the
        // serial executor used for message stores.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

    }

    private void addEventForCategory(String eventID, Context context) {

        AsyncTask<Void, Void, EventDatabase.EventRecord> asyncTask = new AsyncTask<Void, Void, EventDatabase.EventRecord>() {

            @Override
            protected EventDatabase.EventRecord doInBackground(Void... params) {

                // connect to the server to get the event info
                EventDTO eventDTO = ZenroviaConnection.get(context).getEvent(Long.valueOf(eventID));

                EventDatabase.EventRecord eventRecord = DTOAdapter.getEventAdapter().convert(eventDTO);

                return eventRecord;
            }

            @Override
            protected void onPostExecute(EventDatabase.EventRecord eventRecord) {
                // A null record is dropped, and events organised by anyone other than the local
                // user are not stored.
                if (eventRecord != null && eventRecord.getOrganiserId() == MyProfile.get(context).getId())
                    DatabaseFactory.retryOnLocked(() -> ChatReceiver.this.eventDatabase.insertOrUpdateNoState(eventRecord));
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

    }
}
