package app.zenrovia.chat;

/**
 * Listener for the messages of one chat room, set with {@link ChatReceiver#setMucListener}. The
 * receiver, which alone stores the room's messages, calls it on the main thread after handling each
 * one.
 */
public interface MucMessageListener {

    /**
     * @param sender  the sender's part of the room address (the text after "/")
     * @param message the message text
     */
    void onMessageReceived(String sender, String message);
}
