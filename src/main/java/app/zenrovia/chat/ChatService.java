/*
 * Runs a long-lived Android service that keeps the user's group chat connection open and joins
 * their rooms. On creation it builds a ZenroviaChatManager named after the user's jabber id and
 * sets a ChatReceiver as its callbacks. It then starts a background fetch of the user's chats,
 * connects, and opens rooms read from the local ratings and event tables. Bound clients reach the
 * manager through a binder, which reconnects first whenever the manager reports no connection. On
 * destruction the service disconnects, detaches the callbacks and destroys the manager.
 */
package app.zenrovia.chat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.zenrovia.IChatServiceInterface;
import app.zenrovia.chat.impl.ZenroviaChatManager;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.RatingsDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.ChatsDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.DebugUtil;
import app.zenrovia.util.JabberIdUtil;
import app.zenrovia.util.MyProfile;

import org.jivesoftware.smack.SmackAndroid;

import java.util.ArrayList;
import java.util.List;

public class ChatService extends Service {
    final static String TAG = ChatService.class.getSimpleName();

    /**
     * Shared by the binder methods, the room-opening helpers and the background task's
     * onPostExecute; set once in onCreate.
     */
    ChatManager chatManager;
    private ChatReceiver chatReceiver;
    private UserDTO myUser;
    private ChatDatabase chatDatabase;
    private ZenroviaConnector zenroviaConnector;
    /**
     * Overwritten on every connectToChat call with the id from the current local profile.
     */
    private String myJabberId;

    public ChatService() {
    }

    public static void startChatService(Context context) {
        Log.i(TAG, "Chat Service - Start");
        Intent intent = new Intent(context, ChatService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Log.i(TAG, "Chat Service - Stop");
        Intent intent = new Intent(context, ChatService.class);
        context.stopService(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, so onCreate has built the manager
     * before any binder call arrives.
     */
    public static void bindChatService(Context context, ServiceConnection serviceConnection) {
        Log.i(TAG, "Chat Service - Bind");
        context.bindService(new Intent(context,ChatService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Smack is initialised before the chat manager is constructed, since the manager is built
        // on it.
        SmackAndroid.init(getApplicationContext());
        String mucNick = "A Waever";
        UserDatabase.UserRecord myProfile = MyProfile.get(getApplicationContext());
        if (myProfile!= null && myProfile.getJabberId() != null) {
            // The nickname is the part before the first "@", so "anna@host" gives "anna"; an id
            // without "@" is used whole. Without a profile or id, the fixed default stays.
            mucNick = myProfile.getJabberId().split("@")[0];
        }
        chatManager = new ZenroviaChatManager(mucNick);
        chatReceiver = new ChatReceiver(getApplicationContext());
        // Callbacks are attached before connecting and before any room is opened, so early room
        // events already reach the receiver.
        chatManager.setChatCallbacks(chatReceiver);
        chatDatabase = DatabaseFactory.getChatDatabase(getApplicationContext());
        // This returns at once. The rooms that getChats stores are written in the background, so
        // openPrivateMucs below may run before they are in the database; getChats opens those
        // rooms itself once they are stored.
        getChats();
        // Connecting precedes the two room-opening calls below, which join rooms on this
        // connection.
        connectToChat();
        openPrivateMucs();
        openEventMucs();

    }


    private void setupStrictMode() {
    }

    // Binder handed out to bound clients
   private final IChatServiceInterface.Stub binder = new IChatServiceInterface.Stub() {
        public void sendMucMessage(final String room, final String text) throws RemoteException {
            // The body runs inside DebugUtil.measureTime, and the second lambda logs the time it
            // reports. Like openMuc and inviteToMuc, it reconnects first when the manager says it
            // is not connected.
            DebugUtil.measureTime(() -> {
                Log.i(TAG, "Chat Service - sendMucMessage");
                if (!chatManager.isConnected()) {
                    connectToChat();
                }
                chatManager.sendMucMessage(room, text);
                return null;
            }, (time)-> {
                Log.i(TAG, "sendMucMessage: "+time);
            });
        }
        public void connectToServer(String JabberId, String password) throws RemoteException {
            Log.i(TAG,"Chat Service - connect to server");
        }

        public void openMuc(final String mucName) throws RemoteException {
            DebugUtil.measureTime(() -> {
                if (!chatManager.isConnected()) {
                    connectToChat();
                }
                chatManager.openMuc(mucName);
                return null;
            }, (time)->{
                Log.i(TAG, "Chat Service - openMuc: "+time);
            });
        }

        public void inviteToMuc(final String jid, final String room) throws RemoteException {
            Log.i(TAG, "Chat Service - Invite to Muc");
            if (!chatManager.isConnected()) {
                connectToChat();
            }
            chatManager.inviteToMuc(jid, room);
        }

        public boolean isConnected() throws RemoteException {
            return chatManager.isConnected();
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return DebugUtil.measureTime(()->{
            Log.i(TAG, "onBind");
            // The same binder instance is returned to every client.
            return binder;
        }, (time)->{
            Log.i(TAG, "onBind: "+time);
        });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        chatReceiver.clearMucListeners();
        // Returning false means later binds get onBind again rather than onRebind. The MUC
        // listeners are cleared on every unbind.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Chat Service - on Start Command");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its connect sequence again.
        return START_STICKY;
    }


    private void openEventMucs() {
        Log.i(TAG, "Chat Service - Open Event Mucs");
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(this.getApplicationContext());
        Cursor eventsCursor = eventDatabase.getMyEvents();
        EventDatabase.Reader eventReader = new EventDatabase.Reader(eventsCursor);
        for (EventDatabase.EventRecord event: eventReader) {
            // Each of the user's events maps to its participants' room through
            // JabberIdUtil.getParticipantsChatroomJid on the event id.
            chatManager.openMuc(JabberIdUtil.getParticipantsChatroomJid(event.getId()));
        }
        // The cursor is closed only after the loop finishes; an exception while iterating would
        // leave it open.
        eventsCursor.close();
    }

    private void openPrivateMucs() {
        Log.i(TAG, "Chat Service - Open Private MUCs");
        RatingsDatabase ratingsDatabase = DatabaseFactory.getRatingsDatabase(getApplicationContext());
        Cursor ratingsCursor = ratingsDatabase.getByDistinctRooms();
        RatingsDatabase.Reader ratingReader = new RatingsDatabase.Reader(ratingsCursor);
        // Listeners are cleared before the rooms are opened again, so rooms are rejoined from a
        // clean listener set.
        chatReceiver.clearMucListeners();
        for (RatingsDatabase.RatingsRecord rating: ratingReader) {
            if (rating.getRoom()!=null) {
                chatManager.openMuc(rating.getRoom().split("@")[0]);
            }
        }
        ratingsCursor.close();
    }



     /**
      * A missing profile, jabber id or chat password each leads to stopSelf, which only asks the
      * system to stop the service. Execution goes on, so onCreate still runs the room-opening
      * steps after a failed connect.
      */
     final void connectToChat() {
         Log.i(TAG, "Chat Service - Connect to Chat");
         UserDatabase.UserRecord myUser = MyProfile.get(getApplicationContext());
         if (myUser == null) {
             Log.e(TAG, "Chat Service - Connect to Chat - No local user profile.");
             stopSelf();
         } else {
             myJabberId = myUser.getJabberId();
             String zenroviaChatPassword = AccountUtils.getZenroviaChatPassword(getApplicationContext());
             if (myJabberId == null) {
                 Log.e(TAG, "Chat Service - Connect to Chat - No jabber id for user.");
                 stopSelf();
             } else {
                 if (zenroviaChatPassword == null) {
                     Log.e(TAG, "Chat Service - Connect to Chat - No jabber id for user.");
                     stopSelf();
                 } else {
                     chatManager.connectToServer(myJabberId, zenroviaChatPassword);
                 }
             }
         }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Chat Service - on Destroy");
        super.onDestroy();
        // The disconnect is timed and logged the same way as the binder calls.
        DebugUtil.measureTime(()->{
            chatManager.disconnect();
            return null;
        }, (time)->{
            Log.i(TAG, "disconnect: "+time);
        });
        // The callbacks are detached before destroy, so events raised during teardown no longer
        // reach the receiver.
        chatManager.setChatCallbacks(null);
        chatManager.destroy();

    }


    private void getChats() {
        new AsyncTask<Void, Void, Void>() {
            // Filled on the worker thread and read in onPostExecute on the main thread, which runs
            // only after doInBackground has returned.
            private final List<String> rooms = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());
                    List<ChatsDTO> myChats = zenroviaConnector.getMyChats();
                    RatingsDatabase ratingdb = DatabaseFactory.getRatingsDatabase(getApplicationContext());
                    for (ChatsDTO chat : myChats) {
                        // Only the part before the "@" is stored and opened, matching the form
                        // openPrivateMucs passes to openMuc.
                        String room = chat.getRoom().split("@")[0];
                        // Each ratings row is written through DatabaseFactory.retryOnLocked, one
                        // insert per chat.
                        DatabaseFactory.retryOnLocked(() -> {
                            ratingdb.addRatingsRow(String.valueOf(chat.getId()), chat.getUserId(), chat.getEvent(), chat.getRating(), room, chat.getCreatedAt());
                        });
                        // The room is recorded only after its insert call returns, so rooms whose
                        // insert threw are not opened.
                        rooms.add(room);
                        Log.d(TAG,"Rating created - id: "+chat.getId());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Problem getting ratings", e);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                for (String room : rooms) {
                    chatManager.openMuc(room);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

}
