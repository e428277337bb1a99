package app.zenrovia.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.DatabaseFactory;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/**
 * Listener for the messages of one chat room. As a Smack packet listener it stores each message
 * of the room in the chat database and then reports it through {@link #onMessageReceived}, which
 * is also what {@link ChatReceiver} calls for a room's listener once it has stored a message.
 */
public abstract class MucMessageListener implements PacketListener {
    private static final String TAG = MucMessageListener.class.getSimpleName();

    private final Context context;
    private final String mucName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param mucName the room name without its host part, the same name messages are stored under.
     */
    protected MucMessageListener(Context context, String mucName) {
        this.context = context.getApplicationContext();
        this.mucName = mucName;
    }

    /**
     * Called on the main thread for every message of the room, with the sender's part of the
     * room address (the text after "/") and the message text.
     */
    public abstract void onMessageReceived(String sender, String message);

    /**
     * Runs on Smack's listener thread. Packets that are not messages, and messages without text,
     * are ignored.
     */
    @Override
    public void processPacket(Packet packet) {
        if (!(packet instanceof Message)) {
            return;
        }
        final Message message = (Message) packet;
        final String body = message.getBody();
        if (body == null) {
            return;
        }

        // A room sender looks like "room@host/nick"; the nick is what the database stores.
        String from = message.getFrom() != null ? message.getFrom() : "";
        final String sender = from.contains("/") ? from.split("/")[1] : from;

        // Messages replayed from the room history carry their original time.
        long timestamp = System.currentTimeMillis();
        DelayInformation delay = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
        if (delay != null && delay.getStamp() != null) {
            timestamp = delay.getStamp().getTime();
        }

        // The time is appended to the id, as ChatReceiver does, so a resent text is a new row.
        final String messageId = message.getPacketID() + timestamp;
        final long receivedTime = timestamp;
        final ChatDatabase chatDatabase = DatabaseFactory.getChatDatabase(context);
        final long[] rowId = {-1};
        try {
            DatabaseFactory.retryOnLocked(() -> rowId[0] = chatDatabase.addMucMessage(
                    messageId, mucName, sender, body, false, receivedTime));
        } catch (RuntimeException e) {
            // A concurrent insert of the same message id breaks the unique constraint.
            Log.e(TAG, "Could not store message " + messageId + " of " + mucName, e);
        }
        // -1 means a duplicate that was already stored and announced.
        if (rowId[0] != -1) {
            chatDatabase.notifyChange();
        }

        mainHandler.post(() -> onMessageReceived(sender, body));
    }
}
