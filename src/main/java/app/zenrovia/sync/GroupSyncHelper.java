/*
 * Gathers the state that group syncing between the local databases and the web service works with.
 * The state is a cache of full groups and a cache of users supplied by the caller, a private cache
 * of minimal groups, the user, group and notification databases, three DTO adapters and a web
 * service connector. The constructor fills every final field, taking the databases from
 * DatabaseFactory and the connector from ZenroviaConnection for the given context.
 */
package app.zenrovia.sync;

import android.content.Context;
import android.util.LruCache;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.GroupMinimalDTO;
import app.zenrovia.network.dto.UserDTO;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Helper class to synchronize Groups between the db and the webservice.
 *
 */
public class GroupSyncHelper {
    /**
     * These two caches are the caller's own LruCache objects rather than copies, so any entry put
     * here is visible to every other holder of the same cache.
     */
    private final LruCache<Long, GroupDTO> groupCache;
    private final LruCache<Long, UserDTO> userCache;
    private final LruCache<Long, GroupMinimalDTO> groupMinCache;

    /**
     * Unbounded FIFO of Runnable persist jobs, since the LinkedBlockingQueue is created without a
     * capacity.
     */
    private LinkedBlockingQueue<Runnable> persistJobQueue = new LinkedBlockingQueue<>();
    private int permits;
    private Semaphore syncSemaphore;

    private static final String TAG = GroupSyncHelper.class.getSimpleName();

    private final Context context;
    private final ZenroviaConnector zenroviaConnector;
    private final NotificationDatabase notificationdb;
    private final UserDatabase userdb;
    private final GroupDatabase groupdb;

    /**
     * Each adapter converts between one network DTO type and the matching database record type;
     * groups have one adapter for the full DTO and one for the minimal DTO.
     */
    private final DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> groupAdapter;
    private final DTOAdapter<GroupMinimalDTO, GroupDatabase.GroupRecord> groupMinAdapter;
    private final DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter;

    public GroupSyncHelper(Context context, LruCache<Long, GroupDTO> groupCache, LruCache<Long, UserDTO> userCache) {
        this.context = context;
        this.groupCache = groupCache;
        // Store up to 100 groups (minimal representation)
        this.groupMinCache = new LruCache<>(100);
        this.userCache = userCache;
        userdb = DatabaseFactory.getUserDatabase(context);
        groupdb = DatabaseFactory.getGroupDatabase(context);
        notificationdb = DatabaseFactory.getNotificationDatabase(context);


        groupAdapter = DTOAdapter.getGroupAdapter();
        groupMinAdapter = DTOAdapter.getGroupMinAdapter();
        userAdapter = DTOAdapter.getUserAdapter();

        zenroviaConnector = ZenroviaConnection.get(context);
    }

}
