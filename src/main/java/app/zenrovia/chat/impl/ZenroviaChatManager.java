/*
 * Keeps one XMPP connection and its multi-user chat rooms, and does all network work on a private
 * handler thread. Each public call except setChatCallbacks and isConnected posts a task to
 * chatHandler, so these tasks run one at a time in the order they were posted. Joined rooms are
 * kept in mucMap, keyed by the room name without its domain. The connection listener clears both
 * the connection and the map when the connection closes. Errors are logged and passed to
 * ChatCallbacks.onError on the main looper, while room messages go to onMucMessageReceived from
 * the room's message listener.
 */
package app.zenrovia.chat.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.zenrovia.chat.ChatManager;
import app.zenrovia.util.DebugUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;

public class ZenroviaChatManager implements ChatManager {
    /**
     * Used both as the XMPP service domain and, after "event.", as the domain of every room
     * address built in addMuclistener.
     */
    public static final String SERVER = "203.0.113.10";

    private static final String TAG = ZenroviaChatManager.class.getSimpleName();

    /**
     * Every task posted to chatHandler runs on this single thread, so the connection and room
     * setup need no locking among themselves.
     */
    private HandlerThread chatThread = new HandlerThread("ChatHandlerThread", Thread.MAX_PRIORITY);
    private final Handler chatHandler;
    private final Handler mainHandler;
    private ChatCallbacks chatCallbacks;
    private XMPPTCPConnection connection;

    /**
     * Holds only rooms that connectMuc has created or joined. The connection listener can clear it
     * as well as tasks on the chat thread.
     */
    private Map<String, MultiUserChat> mucMap = new ConcurrentHashMap<>();
    private String mucNick;

    /**
     * The thread must be started before getLooper(), because HandlerThread gives no looper until
     * it is running.
     */
    public ZenroviaChatManager(String nick) {
        Log.i(TAG, "Creating ZenroviaChatManager");
        this.mucNick = nick;

        //start chat thread
        chatThread.start();
        chatHandler = new Handler(chatThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        chatHandler.post(() -> {
            Log.i(TAG, "ChatThread created");
        });
    }

    @Override
    public void sendMucMessage(String mucName, String msg) {
        chatHandler.post(() -> {
            // The room is missing until its join has finished or after a disconnect, so the user
            // is told to retry instead of the message being queued.
            if (!mucMap.containsKey(mucName)) {
                handleError(new IllegalArgumentException("Network is weak, please try again in a few seconds"));
                return;
            }

            final MultiUserChat muc = mucMap.get(mucName);
            try {
                muc.sendMessage(msg);
            } catch (XMPPException e) {
                handleError(e);
            } catch (SmackException.NotConnectedException e) {
                handleError(e);
            }
        });
    }

    /**
     * chatCallbacks is checked here and read again inside the posted task. onError runs on the
     * main thread, and its running time is logged through DebugUtil.measureTime.
     */
    private void handleError(Exception e) {
        Log.e(TAG, "Chat error", e);
        if (chatCallbacks != null) {
            mainHandler.post(()-> {
                DebugUtil.measureTime(() -> {
                    chatCallbacks.onError(e);
                    return null;
                }, callbackTime -> Log.i(TAG, "onError: " + callbackTime));
            });
        }
    }

    @Override
    public void connectToServer(final String jid, final String password) {
        Log.i(TAG, "connectToServer");
        chatHandler.post(() -> connectToServerImmediate(jid, password));
    }

    /**
     * Runs on the chat thread. A live connection is kept as it is, so switching accounts needs
     * disconnect() first.
     */
    private void connectToServerImmediate(String jid, String password) {
        if (connection != null && connection.isConnected()) {
            Log.w(TAG, "not connecting as " + jid + ", call disconnect() first" +
                    " (connected as " + connection.getUser()+")");
            return;
        }
        // These are static Smack settings, so the 10000 ms (10 second) reply timeout applies to
        // every connection in the process.
        SmackConfiguration.DEBUG_ENABLED = false;

        // the system property zenrovia.chat.host points the app at another host serving SERVER
        final ConnectionConfiguration conf = new ConnectionConfiguration(System.getProperty("zenrovia.chat.host", SERVER), 5222, SERVER);
        // TLS is required, so connect fails if the server does not offer it. Because reconnection
        // is off, a dropped link ends the session and connectToServer must be called again.
        conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        SmackConfiguration.setDefaultPacketReplyTimeout(10000);
        conf.setDebuggerEnabled(false);
        conf.setSendPresence(true);
        conf.setReconnectionAllowed(false);

        // Created through createConnection so the close and invitation listeners are attached
        // before connect() runs.
        connection = createConnection(conf);

        try {
            Log.i(TAG, "connecting to chat server");
            connection.connect();
            // The resource is "Zenrovia-Android-" plus four characters of a random UUID (indexes 1 to
            // 4), giving each login its own resource.
            // The server takes the local part of the JID as the SASL user name.
            connection.login(jid.split("@")[0], password, "Zenrovia-Android-" + UUID.randomUUID().toString().substring(1, 5));
        } catch (XMPPException e) {
            handleConnectError(e);
        } catch (IOException e) {
            handleConnectError(e);
        } catch (SmackException e) {
            handleConnectError(e);
        }
    }

    /**
     * If connect succeeded but login failed, the socket is still open and is closed here. Setting
     * connection to null makes isConnected false and lets the next connectToServer start over.
     */
    private void handleConnectError(Exception e) {
        handleError(e);
        if (connection != null && connection.isConnected()) {
            try {
                connection.disconnect();
            } catch (SmackException.NotConnectedException ex) {
                Log.e(TAG, "disconnect ", ex);
            }
        }
        connection = null;
    }

    private XMPPTCPConnection createConnection(ConnectionConfiguration conf) {
        final XMPPTCPConnection conn = new XMPPTCPConnection(conf);

        // Both close paths reset the same state, so later calls see a disconnected manager and an
        // empty room map.
        conn.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                connection = null;
                mucMap.clear();
            }

            @Override
            public void connectionClosed() {
                connection = null;
                mucMap.clear();
            }

            @Override
            public void reconnectionSuccessful() {
                Log.i(TAG, "XMPP Reconnection successful");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.i(TAG, "XMPP Reconnection failed");
            }
        });

        MultiUserChat.addInvitationListener(conn, (conn1, room, inviter, reason, password, message) -> {
            final String mucName = room.split("@")[0];
            openMuc(mucName);
            Log.i(TAG, "invitation to room " + room + " received.");
        });

        return conn;
    }


    @Override
    public void inviteToMuc(String jid, String room) {
        chatHandler.post(() -> {
            Log.i(TAG, "Inviting " + jid + " to room " + room);
            // Unlike sendMucMessage, an unopened room here is only logged, and onError is not
            // called.
            if (!mucMap.containsKey(room)) {
                Log.w(TAG, "Room " + room + " is not open.");
                return;
            }
            try {
                final MultiUserChat muc = mucMap.get(room);
                muc.invite(jid, "no reason");
            } catch (SmackException.NotConnectedException e) {
                handleError(e);
            }

        });
    }

    @Override
    public void openMuc(String mucName) {
        Log.i(TAG, "Chat Manager Opening MUC " + mucName);
        // The check and join run on the chat thread, so they see the connection as left by earlier
        // tasks, such as a pending connectToServer.
        chatHandler.post(() -> {
            if (connection == null || !connection.isConnected()) {
                Log.i(TAG, mucName + "Chat Manager - Not connected! Will not open MUC.");
                return;
            }

            // check if the muc is already opened.
            if (mucMap.containsKey(mucName) && mucMap.get(mucName).isJoined()) {
                Log.i(TAG, "Chat Manager - MUC " + mucName + " is already open. Ignoring openMuc");
                return;
            }

            Log.i(TAG, "Chat Manager - MUC " + mucName + " being opened");

            addMuclistener(mucName, true);
        });
    }

    private void connectMuc(MultiUserChat muc) {
        try {
            // createOrJoin returns true when the room was just created. Submitting an empty
            // "submit" form accepts the server's default configuration, so the room can be used at
            // once.
            if (muc.createOrJoin(mucNick)) {
                Form form = new Form("submit");
                muc.sendConfigurationForm(form);
                Log.i(TAG, "connectMuc " + muc.toString());
            }
            // Stored only after success, under the room's local part, which is the same key
            // openMuc and sendMucMessage use.
            mucMap.put(muc.getRoom().split("@")[0], muc);
        } catch (SmackException.NoResponseException e) {
            Log.e(TAG, "connectMuc " + muc.toString(), e);
            handleError(e);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, "connectMuc " + muc.toString(), e);
            handleError(e);
        } catch (XMPPException.XMPPErrorException e) {
            Log.e(TAG, "connectMuc " + muc.toString(), e);
        } catch (SmackException e) {
            Log.e(TAG, "connectMuc " + muc.toString(), e);
        }
    }

    @Override
    public void setChatCallbacks(ChatCallbacks chatCallbacks) {
        // When null, errors are only logged and room messages are dropped.
        this.chatCallbacks = chatCallbacks;
    }

    @Override
    public void disconnect() {
        chatHandler.post(() -> {
            try {
                // connection.disconnect() also fires connectionClosed, which clears the same
                // fields.
                if (connection != null) {
                    mucMap.clear();
                    connection.disconnect();
                    connection = null;
                }
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "disconnect ", e);
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Runs on the caller's thread and reads whatever connection the chat thread last stored.
        return connection != null && connection.isConnected();
    }

    @Override
    public void addMuclistener(final String mucName, boolean connectMuc)
    {
        // Needs a live connection. openMuc checks for one, and invitations only arrive on one.
        MultiUserChat muc = new MultiUserChat(connection, mucName + "@" + "event." + SERVER);

        final PacketListener listener = new PacketListener() {
            // Packets other than messages, such as presence, are ignored.
            public void processPacket(final Packet packet) throws SmackException.NotConnectedException {
                if (packet instanceof Message) {
                    final Message message = (Message) packet;
                    DelayInformation delayInfo = null;

                    try {
                        // Messages replayed as room history carry a delay extension with their
                        // original send time. For live messages this stays null.
                        delayInfo = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error catching delayed timestamp: " + e.getMessage());
                    }

                    Date delayedTimestamp = null;

                    if (delayInfo != null)
                        delayedTimestamp = delayInfo.getStamp();

                    if (chatCallbacks != null) {
                        // Called directly on the listener's thread, not posted through mainHandler
                        // as onError is.
                        chatCallbacks.onMucMessageReceived(message.getPacketID(), mucName, message.getFrom(), message.getBody(), delayedTimestamp);
                    }
                }
            }
        };
        muc.addMessageListener(listener);

        // With false, only the listener is attached: the room is not joined and is not added to
        // mucMap.
        if(connectMuc)
            connectMuc(muc);
    }

    @Override
    public void destroy() {
        // The looper quits once the tasks queued before, such as the disconnect, have run. No chat
        // call does any work after this.
        chatHandler.post(chatThread::quit);
    }
}
