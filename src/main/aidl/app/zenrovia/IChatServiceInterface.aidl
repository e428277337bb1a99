package app.zenrovia;

// The chat service's binder (chat/ChatService), bound by the event chat screen.
interface IChatServiceInterface {
    void sendMucMessage(String room, String text);
    void connectToServer(String JabberId, String password);
    void openMuc(String mucName);
    void inviteToMuc(String jid, String room);
    boolean isConnected();
}
