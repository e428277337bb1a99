package app.zenrovia.chat;

import java.util.Date;

/**
 * Contract for the chat connection and its multi-user rooms; incoming messages and errors are
 * delivered through the ChatCallbacks set with setChatCallbacks.
 */
public interface ChatManager {

    void connectToServer(String username, String password);

    void disconnect();

    boolean isConnected();

    void setChatCallbacks(ChatCallbacks callbacks);

    void sendMucMessage(String id, String message);

    /**
     * Opens/creates a new {@link org.jivesoftware.smackx.muc.MultiUserChat}, using the event ID as
     * the mucRoomName argument when creating the muc chat.
     *
     * @param eventId the event ID from which your muc chat identification will be formed.
     */
    void openMuc(String eventId);

    void destroy();

    /**
     * Invite a user to a muc chat.
     *
     * @param eventId the event ID from which your muc chat identification will be formed.
     * @param userId  the user ID from which your muc User identification (UserID@server) will be formed.
     */
    void inviteToMuc(String eventId, String userId);

    /**
     * Add a {@link MucMessageListener} for a muc chat.
     *
     * @param eventId   the event ID from which your muc chat identification will be formed.
     * @param isPrivate if the user is invited to the given Muc as a private user.
     */
    void addMuclistener(String eventId, boolean isPrivate);

    /**
     * Receives room messages and connection errors; the timestamp passed to onMucMessageReceived
     * may be null when the message carries no delay information.
     */
    public interface ChatCallbacks {
        void onMucMessageReceived(String id, String mucName, String sender, String message, Date timestamp);

        void onError(Exception e);
    }
}
