/*
 * Android sync adapter that pulls the signed-in user's data from the server into the local
 * databases and broadcasts when each run starts and ends. The static request methods queue an
 * expedited manual sync whose extras steer onPerformSync. That method first checks the auth token,
 * then runs the profile, chat-service, availability, group-and-contact and notification steps in
 * that fixed order, the last four each inside DatabaseFactory.executeInTx. The profile step sets
 * the shared fields myUser, userDatabase and loadGroups, which the group step reads, so it must
 * run first. After the notification step, the launcher badge is set to unread notifications plus
 * unread chats.
 */
package app.zenrovia.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActivityManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.SQLException;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.chat.ChatService;
import app.zenrovia.database.ActivityApplicationDatabase;
import app.zenrovia.database.ActivityInvitationDatabase;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.ContactInvitationDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventDatabase.EventRecord;
import app.zenrovia.database.EventStateDatabase.EventState;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.GroupDatabase.GroupRecord;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.ActiveAvailabilityDTO;
import app.zenrovia.network.dto.ApplicationDTO;
import app.zenrovia.network.dto.ContactInvitationDTO;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.EventInvitationDTO;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.GroupInvitationDTO;
import app.zenrovia.network.dto.MyUserDTO;
import app.zenrovia.network.dto.NotificationsDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.network.dto.WaevesDTO;
import app.zenrovia.service.AvailabilityService;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.DebugUtil;
import app.zenrovia.util.FilterPreferenceManager;
import app.zenrovia.util.LocationHelper;
import app.zenrovia.util.MyProfile;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jivesoftware.smack.SmackAndroid;

import retrofit.RetrofitError;

/**
 * Fields such as myUser, loadGroups and the adapters carry values from one step of onPerformSync
 * to the next, and keep them until a later run overwrites them.
 */
public class ZenroviaSyncAdapter extends AbstractThreadedSyncAdapter implements ServiceConnection {
    /**
     * Both actions are sent as plain Intents with no extras, one at the start and one at the end
     * of every onPerformSync, including runs that fail.
     */
    public static final String ACTION_SYNC_STARTED = "sync_started";
    public static final String ACTION_SYNC_FINISHED = "sync_finished";


    /**
     * Set by syncOwnProfile: true only when the profile was downloaded in this run, and only then
     * does syncGroupsAndContacts write groups and contacts.
     */
    private boolean loadGroups = false;
    /**
     * Copied from the LoadProfile extra at the start of each run; it forces syncOwnProfile to
     * download even when a profile is already stored.
     */
    private boolean reloadProfileRequested = false;
    /**
     * When true, syncOwnProfile skips the download even if no profile is stored, because its
     * condition ends with && !justNotifs.
     */
    private boolean justNotifs = false;

    private static final String TAG = ZenroviaSyncAdapter.class.getSimpleName();
    private ZenroviaConnector zenroviaConnector;
    private DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> groupAdapter;
    private GroupDatabase groupDatabase;
    private DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter2;
    private DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter;
    private UserDatabase userDatabase;
    /**
     * Last downloaded profile, written by syncOwnProfile. syncGroupsAndContacts reads it only when
     * loadGroups is true, which means a value from an earlier run is never used for groups.
     */
    private MyUserDTO myUser;


    public ZenroviaSyncAdapter(final Context context, boolean autoInitialize) {
        super(context, autoInitialize);

    }

    /**
     * Queues a sync for the provider authority with no specific account, marked expedited and
     * manual and ignoring both backoff and the user's sync settings. Log.w with a fresh Exception
     * writes the caller's stack trace, so the source of each request shows in the log.
     */
    public static void requestSync() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF,true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS,true);
        ContentResolver.requestSync(null, ZenroviaProvider.getAuthority(), extras);
        Log.w(TAG, "Sync requested", new Exception());
    }

    /**
     * Same request plus LoadProfile=true, which onPerformSync copies into reloadProfileRequested
     * so the profile, and then groups and contacts, are downloaded again.
     */
    public static void requestSyncWithProfile() {
        Bundle extras = new Bundle();
        extras.putBoolean("LoadProfile", true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF,true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS,true);
        ContentResolver.requestSync(null, ZenroviaProvider.getAuthority(), extras);
        Log.w(TAG, "Sync requested", new Exception());
    }

    public static void requestSyncJustNotifs() {
        Bundle extras = new Bundle();
        extras.putBoolean("JustNotifs", true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF,true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS,true);
        ContentResolver.requestSync(null, ZenroviaProvider.getAuthority(), extras);
        Log.w(TAG, "Sync requested", new Exception());
    }

    /**
     * Runs on the sync adapter's own thread. numUpdates starts at 1 and adds whatever executeInTx
     * returns for the notification step. The first exception stops the remaining steps:
     * SQLException sets databaseError, IOException counts an I/O error for the framework's retry
     * handling, RetrofitError is only logged, SessionException removes the account and wipes data,
     * and anything else is logged. DatabaseFactory.close and the finished broadcast then run after
     * any of these.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        getContext().sendBroadcast(new Intent(ACTION_SYNC_STARTED));
        zenroviaConnector = ZenroviaConnection.get(getContext());
        int numUpdates = 1;

        reloadProfileRequested = extras.getBoolean("LoadProfile");

        try {
            long zenroviaAccountId = AccountUtils.getZenroviaAccountId(getContext());

            // Runs before any server call, so an account whose credentials the authenticator
            // rejects ends in SessionException before data is fetched.
            updateAuthToken(account);
            // Not wrapped in executeInTx; besides timing it sets myUser, userDatabase and
            // loadGroups for the group step below.
            DebugUtil.measureTime(
                    () -> syncOwnProfile(),
                    (duration) -> Log.i("RAINBOW", "SYNCHRONIZATION -----------> My Profile Sync took: " + duration + " ms")
            );
            DatabaseFactory.executeInTx(getContext(),
                    () -> DebugUtil.measureTime(
                        () -> startChatServiceIfNeeded(),
                        (duration) -> Log.i("RAINBOW", "SYNCHRO ---> chat service took: " + duration + " ms")
                    )
            );
            DatabaseFactory.executeInTx(getContext(),
                    () -> DebugUtil.measureTime(
                        () -> syncAvailabilities(),
                        (duration) -> Log.i("RAINBOW", "SYNCHRONIZATION -----------> Availabilities Sync took: " + duration + " ms")
                    )
            );
            // Passes the field myUser; when the profile was not downloaded in this run, loadGroups
            // is false and the argument is not read.
            DatabaseFactory.executeInTx(getContext(),
                    () -> DebugUtil.measureTime(
                            () -> syncGroupsAndContacts(myUser),
                            (duration) -> Log.i("RAINBOW", "SYNCHRONIZATION -----------> Groups & Contacts Sync took: " + duration + " ms")
                        )
            );
            numUpdates += DatabaseFactory.executeInTx(getContext(),
                    () -> DebugUtil.measureTime(
                            () -> syncNotifications(),
                            (duration) -> Log.i("RAINBOW", "SYNCHRONIZATION -----------> Notifications Sync took: " + duration + " ms")
                    )
            );

            // Reached only when every step finished without throwing.
            syncResult.stats.numUpdates = numUpdates;
        } catch (SQLException ex) {
            Log.e(TAG, "A Database Error occurred during Sync. Transaction will be rolled back.", ex);
            syncResult.databaseError = true;
        } catch (IOException ex) {
            Log.e(TAG, "A Network Error occurred during Sync. Transaction will be rolled back and retried later.", ex);
            syncResult.stats.numIoExceptions++;
        } catch (RetrofitError ex) {
            Log.e(TAG, "Network Error.", ex);
        } catch (SessionException e) {
            // Wipe Account
            Log.e(TAG, "User does not exist on the server anymore, wiping database and deleting account...");
            deleteUserAccount(account);
        } catch (Exception ex) {
            Log.e(TAG, "An unknown error occurred, escalating.", ex);
        }

        DatabaseFactory.close();

        getContext().sendBroadcast(new Intent(ACTION_SYNC_FINISHED));

    }

    /**
     * Downloads only when no profile is stored or a reload was requested, and justNotifs is false.
     * After a download it stores the user row (retrying while the database is locked), saves the
     * chat password in the account's user data, resets MyProfile and returns the DTO; otherwise it
     * returns null. Example: profile stored and LoadProfile false gives no network call,
     * loadGroups=false and null.
     */
    private MyUserDTO syncOwnProfile() throws ExecutionException {
        MyUserDTO localMyUser = null;
        // reload the profile only if it is not in memory or a reload was requested
        UserDatabase.UserRecord profile = MyProfile.get(getContext());
        if (((profile == null) || reloadProfileRequested) && !justNotifs) {
            loadGroups = true;
            Log.d("RAINBOW", "No Profile - Reloading " + "- Load Profile is:" + reloadProfileRequested);
            userDatabase = DatabaseFactory.getUserDatabase(getContext());
            DTOAdapter<MyUserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getMyUserAdapter();

            // Download User profile and store in local db.
            myUser = zenroviaConnector.getMyUserNew();
            // A null group list becomes empty so the group loop in syncGroupsAndContacts can
            // iterate it without a null check.
            if (myUser.getGroups() == null) {
                myUser.setGroups(Collections.emptyList());
            }
            DatabaseFactory.retryOnLocked(() -> userDatabase.insertOrUpdate(userAdapter.convert(myUser)));
            final AccountManager accountManager = AccountManager.get(getContext());
            Account account = AccountUtils.getZenroviaAccount(getContext());
            accountManager.setUserData(account, "chat_password", myUser.getChatPassword());

            // clear the profile singleton
            MyProfile.reset();
            localMyUser = myUser;
        }
        else
        {
            Log.d("RAINBOW", "Profile already loaded in memory");
            loadGroups = false;
        }
        return localMyUser;
    }

    /**
     * Starts ChatService only if it is not found among running services, calling SmackAndroid.init
     * before each start. The Void return lets it serve as a value-producing lambda.
     */
    private Void startChatServiceIfNeeded() throws ExecutionException {
            if (!isMyServiceRunning(ChatService.class)) {
                Log.i("Stream Fragment", "Start Chat Service");
                SmackAndroid.init(getContext());
                ChatService.startChatService(getContext());
            }
            return null;
    }

    /**
     * Replaces the local availability flags with the server's active list: clears them all, then
     * sets each returned id. An empty list leaves every flag cleared and also calls
     * AvailabilityService.disableAvailabilities.
     */
    private Void syncAvailabilities() {
        CategoryDatabase db = DatabaseFactory.getCategoryDatabase(getContext());

        List<ActiveAvailabilityDTO> availabilities = zenroviaConnector.getActiveAvailabilities();
        // PERF: could get the not-changed ones, but not really a big overhead
        db.clearAvailabilities();
        for (ActiveAvailabilityDTO availability : availabilities) {
            db.setAvailability(availability.getId(), true);
        }

        if(availabilities.isEmpty()) {
            AvailabilityService.disableAvailabilities(getContext());
        }

        return null;
    }

    /**
     * Only when loadGroups is true: stores each group, each member and the member-to-group link,
     * then each plain contact, while collecting every user id as a string for updateIsContact.
     * Example: group A with users 5 and 6 plus contact 9 gives ids [5, 6, 9]. A user in two groups
     * is inserted twice and listed twice. Returns 1 in both branches.
     */
    private int syncGroupsAndContacts(final MyUserDTO myUser) throws ExecutionException {
        if (loadGroups) {
            Log.d("RAINBOW", "Loading groups 1st time");
            List<GroupDTO> myGroups = myUser.getGroups();
            List<UserDTO> myContacts = myUser.getContacts();
            List<String> userIds = new ArrayList<>();
            groupAdapter = DTOAdapter.getGroupAdapter();
            userAdapter = DTOAdapter.getUserAdapter();
            groupDatabase = DatabaseFactory.getGroupDatabase(getContext());
            for (GroupDTO group : myGroups) {
                groupDatabase.insertOrUpdate(groupAdapter.convert(group));
                for (UserDTO member : group.getMembers()) {
                    userIds.add(String.valueOf(member.getId()));
                    // Uses the userDatabase field, which syncOwnProfile assigns in the same branch
                    // that sets loadGroups to true, so it is set whenever this line runs.
                    userDatabase.insertOrUpdate(userAdapter.convert(member));
                    groupDatabase.addUserToGroup(member.getId(), group.getId());
                    Log.d("RAINBOW", "Added user:" + member.getFirstName() + " " + member.getLastName() + " to group:" + group.getId() + " " + group.getName());
                }
            }

            // add non group members to db too.
            for (UserDTO contact : myContacts) {
                userIds.add(String.valueOf(contact.getId()));
                userDatabase.insertOrUpdate(userAdapter.convert(contact));
                Log.d("RAINBOW", "Added contact:" + contact.getFirstName() + " " + contact.getLastName());
            }

            // find all users that are not in the list -> isContact=false
            userDatabase.updateIsContact(userIds);
        }
        else
        {
            Log.d("RAINBOW", "Groups are already loaded");
        }
        return 1;
    }


    /**
     * Fetches one NotificationsDTO and walks its lists in order: applications, event invitations,
     * group invitations, contact invitations and waeves. For each item it first makes sure the
     * referenced event, group or user exists locally, fetching it when missing, then records the
     * item and possibly a notification row. A RetrofitError while fetching a missing event or
     * group skips only that item; other errors escape to onPerformSync. It ends by refreshing the
     * launcher badge and returns 1.
     */
    private int syncNotifications() throws ExecutionException {
        Log.d("RAINBOW", "in sync notifications");

        ActivityApplicationDatabase activityApplicationDatabase = DatabaseFactory.getActivityApplicationDatabase(getContext());
        ActivityInvitationDatabase activityInvitationDatabase = DatabaseFactory.getActivityInvitationDatabase(getContext());
        ContactInvitationDatabase contactInvitationDatabase = DatabaseFactory.getContactInvitationDatabase(getContext());
        NotificationDatabase notificationDatabase = DatabaseFactory.getNotificationDatabase(getContext());
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(getContext());
        // These locals hide the fields of the same names, so the field userDatabase is not touched
        // here.
        GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(getContext());
        UserDatabase userDatabase = DatabaseFactory.getUserDatabase(getContext());

        NotificationsDTO notifications = zenroviaConnector.getNotifications();
        // Own account id, compared with user ids below to decide which notifications concern this
        // user.
        long ownId = AccountUtils.getZenroviaAccountId(getContext());

        // Save Application
        for (ApplicationDTO application : notifications.getApplications()) {
            String requestStatus;
            EventState eventState;
            // getAccepted is a nullable Boolean: null maps to pending/REQUEST_PENDING, true to
            // accepted/PARTICIPATING, false to rejected/REQUEST_REJECTED.
            if (application.getAccepted() == null) {
                requestStatus = "pending";
                eventState = EventState.REQUEST_PENDING;
            } else if (application.getAccepted()) {
                requestStatus = "accepted";
                eventState = EventState.PARTICIPATING;
            } else {
                eventState = EventState.REQUEST_REJECTED;
                requestStatus = "rejected";
            }
            // XXX: do we really want to get the full activity here?
            if (!eventDatabase.eventExists(application.getEventId())) {
                try {
                    EventDTO eventDTO = zenroviaConnector.getEvent(application.getEventId());
                    EventRecord event = DTOAdapter.getEventAdapter().convert(eventDTO);
                    event.setState(eventState);
                    eventDatabase.insertOrUpdate(event);
                } catch (RetrofitError e) {
                    Log.w(TAG, "Event not fetchable " + application.getEventId() + ", in application " + application.getId(), e);
                    // Skips the applicant, the application row and any notification for this item.
                    continue;
                }
            }
            // save the applicant, whom the notification list shows
            if (!userDatabase.userExists(application.getUserId())) {
                userDatabase.insertOrUpdate(DTOAdapter.getUserAdapter().convert(zenroviaConnector.getUser(application.getUserId())));
            }
            activityApplicationDatabase.addActivityApplication(
                    application.getId(), application.getUserId(), application.getEventId(), requestStatus);

            switch (requestStatus) {
                case "pending":
                    // no change has been made, NOT SEEN YET => '0_ = Activity Requests'
                    notificationDatabase.addNotification(
                            String.valueOf(application.getUserId()),
                            String.valueOf(application.getEventId()),
                            "0_Activity Requests", "application", String.valueOf(application.getId()),
                            System.currentTimeMillis(), "PENDING"
                    );
                    break;
                case "accepted":
                    // change has been made
                    if (application.getUserId() == ownId) {
                        notificationDatabase.addNotification(
                                String.valueOf(application.getUserId()),
                                String.valueOf(application.getEventId()),
                                "4_Zenrovia Activity Feed", "event_application.accepted",
                                String.valueOf(application.getId()),
                                System.currentTimeMillis(), "OK"
                        );
                    }
                    break;
                case "rejected":
                    // change has been made
                    if (application.getUserId() != ownId) {
                        notificationDatabase.addNotification(
                                String.valueOf(application.getUserId()),
                                String.valueOf(application.getEventId()),
                                "4_Zenrovia Activity Feed", "event_application.declined",
                                String.valueOf(application.getId()),
                                System.currentTimeMillis(), "NO"
                        );
                    }
                    break;
            }
        }

        // Save event invitations
        for (EventInvitationDTO eventInvitation : notifications.getEvent_invitations()) {
            // Stays null unless the invitation is addressed to this user and is unanswered (state
            // null or pending); only then is a notification written.
            String notificationState = null;
            EventState eventState;
            long id = eventInvitation.getId();
            // Mapping: null gives INVITED, "accepted" gives PARTICIPATING, "pending" gives
            // REQUEST_PENDING, and any other string gives REQUEST_REJECTED.
            if (eventInvitation.getState() == null) {
                eventState = EventState.INVITED;
                if (eventInvitation.getUserId().longValue() == ownId) {
                    notificationState = "event_invitation";
                }
            } else if (eventInvitation.getState().equals("accepted")) {
                eventState = EventState.PARTICIPATING;
            } else if (eventInvitation.getState().equals("pending")) {
                eventState = EventState.REQUEST_PENDING;
                if (eventInvitation.getUserId().longValue() == ownId) {
                    notificationState = "event_invitation";
                }
            } else {
                eventState = EventState.REQUEST_REJECTED;
            }


            // If Event is not yet in the event Table
            if (!eventDatabase.eventExists(eventInvitation.getEventId())) {
                try {
                    // XXX: do we really want to get the full activity here?
                    EventDTO eventDTO = zenroviaConnector.getEvent(eventInvitation.getEventId());
                    EventRecord event = DTOAdapter.getEventAdapter().convert(eventDTO);
                    event.setState(eventState);
                    eventDatabase.insertOrUpdate(event);
                    activityInvitationDatabase.insertOrUpdate(eventInvitation.getId(), eventInvitation.getUserId(), eventInvitation.getEventId(), eventInvitation.getSender().getId(), eventState);

                } catch (RetrofitError e) {
                    // Nothing is logged here; the invitation row and its notification are skipped.
                    continue;
                }
            }

            else {
                // the event already exists: store it again so its state and other infos are updated
                EventRecord event = EventDatabase.getEvent(getContext(), eventInvitation.getEventId());
                // An existing event is overwritten with the invitation's state, unlike the
                // application loop, which leaves stored events alone.
                event.setState(eventState);
                eventDatabase.insertOrUpdate(event);
                activityInvitationDatabase.insertOrUpdate(eventInvitation.getId(), eventInvitation.getUserId(), eventInvitation.getEventId(), eventInvitation.getSender().getId(), eventState);
            }
            if (notificationState != null) {
                notificationDatabase.addNotification(
                        String.valueOf(eventInvitation.getSender().getId()),
                        String.valueOf(eventInvitation.getEventId()),
                        "1_Activity Invitations", "event_invitation",
                        String.valueOf(eventInvitation.getId()),
                        System.currentTimeMillis(), "PENDING"
                );
            }
        }

        // save group invitations

        for (GroupInvitationDTO groupInvitation : notifications.getGroup_invitations()) {
            // A missing group is fetched and stored; a fetch failure skips the whole invitation.
            if (!groupDatabase.groupExists(groupInvitation.getGroupId())) {
                try {
                    GroupDTO groupDTO = zenroviaConnector.getGroup(groupInvitation.getGroupId());
                    GroupRecord group = DTOAdapter.getGroupAdapter().convert(groupDTO);
                    DatabaseFactory.retryOnLocked(() ->
                                groupDatabase.insertOrUpdate(group)
                    );
                } catch (RetrofitError e) {
                    Log.w(TAG, "Group not fetchable " + groupInvitation.getGroupId() + ", in group invitation " + groupInvitation.getId(), e);
                    continue;
                }
            }

            // Save Sender User
            userAdapter = DTOAdapter.getUserAdapter();
            DatabaseFactory.retryOnLocked(() ->
                    userDatabase.insertOrUpdate(userAdapter.convert(groupInvitation.getSender()))
            );

            // Save group Invitation
            DatabaseFactory.retryOnLocked(() ->
                    groupDatabase.addGroupInvitation(
                            groupInvitation.getId(), groupInvitation.getUserId(), groupInvitation.getGroupId(), groupInvitation.getSender_id()
                    )
            );

            // If this user is the invitee, a pending invitation notification is written. If this
            // user sent it and the state equals accepted, ignoring case, a feed notice with no
            // target id is written instead. Invitations between other users only get the
            // invitation row.
            if (groupInvitation.getUserId().longValue() == ownId) {
                // somebody invited me to group
                DatabaseFactory.retryOnLocked(() ->
                        notificationDatabase.addNotification(
                                String.valueOf(groupInvitation.getSender_id()),
                                String.valueOf(groupInvitation.getGroupId()),
                                "2_Group Invitations", "group_invitation",
                                String.valueOf(groupInvitation.getId()),
                                System.currentTimeMillis(), "PENDING"
                        )
                );
            } else if (groupInvitation.getSender_id().longValue() == ownId  && "accepted".equalsIgnoreCase(groupInvitation.getState())) {
                // somebody accepted my invitation
                DatabaseFactory.retryOnLocked(() ->
                        notificationDatabase.addNotification(
                                String.valueOf(groupInvitation.getSender_id()),
                                null,
                                "4_Zenrovia Activity Feed", "group_invitation.accepted",
                                String.valueOf(groupInvitation.getId()),
                                System.currentTimeMillis(), "YES"
                        )
                );

            }
        }


        // Save ContactInvitation
        for (ContactInvitationDTO contactInvitation : notifications.getContact_invitations()) {

            // Senders are inserted only when missing, unlike group invitation senders, which are
            // always rewritten.
            if (!userDatabase.userExists(contactInvitation.getSender().getId())) {
                // save sender
                userAdapter = DTOAdapter.getUserAdapter();
                userDatabase.insertOrUpdate(userAdapter.convert(contactInvitation.getSender()));
            }

            // Every contact invitation from the server is stored as pending with this user as
            // recipient, so MyProfile.get must return a profile at this point.
            contactInvitationDatabase.addContactRequest(
                    contactInvitation.getId(), contactInvitation.getSender().getId(), MyProfile.get(getContext()).getId(), "pending"
            );

            // The notification refers to the id read back for this sender and recipient pair, not
            // to contactInvitation.getId().
            long invID = contactInvitationDatabase.getInvitationId(contactInvitation.getSender().getId(), MyProfile.get(getContext()).getId());

            notificationDatabase.addNotification(
                    String.valueOf(contactInvitation.getSender().getId()),
                    null,
                    "3_Contact Invitations", "contact_invitation",
                    String.valueOf(invID),
                    System.currentTimeMillis(), "PENDING"
            );
        }

        // save waeves
        long availabilityID;
        for (WaevesDTO zenrovia : notifications.getWaeves()) {
            // Reset for each zenrovia, so a zenrovia without availabilities is stored with "0".
            availabilityID = 0;
            if (!userDatabase.userExists(zenrovia.getSender_id())) {
                // save sender User
                userAdapter = DTOAdapter.getUserAdapter();
                userDatabase.insertOrUpdate(userAdapter.convert(zenrovia.getSender()));
            }

            // After the loop availabilityID holds the id of the last non-null entry. Example:
            // [null, event 7, event 9] gives 9; [null] or an empty list gives 0.
            for (EventDTO availability : zenrovia.getAvailabilities()) {
                if (availability != null) {
                    availabilityID = availability.getId();
                }
            }

            // Deduplicated by zenrovia id, so a zenrovia that is returned again in later syncs is
            // notified only once.
            if (!notificationDatabase.notifExists(zenrovia.getId())) {
                notificationDatabase.addNotificationZenrovia(
                        zenrovia.getSender_id(), "zenrovia", "4_Zenrovia Activity Feed",
                        System.currentTimeMillis(), String.valueOf(availabilityID), zenrovia.getId()
                );
            }
        }

        // Runs after every notification row is written, so the badge includes this sync's
        // additions.
        updateHomeBadger();

        return 1;
    }

    /**
     * getResult blocks until the account manager finishes the removal, and data is wiped only
     * after it returns. If removal throws, the stack trace is printed and the local databases are
     * left as they are.
     */
    private void deleteUserAccount(Account account) {
        AccountManager am = AccountManager.get(getContext());
        try {
            am.removeAccount(account, null, null).getResult();
            DatabaseFactory.wipeAll(getContext());
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        }

    }

    private class SessionException extends Exception {}

    /**
     * Uses the cached full_token when present; otherwise blocks for a new one with
     * notifyAuthFailure set to true. AuthenticatorException becomes SessionException, which
     * onPerformSync answers by deleting the account. IOException propagates as a network error,
     * and cancellation is printed while the sync continues.
     */
    private void updateAuthToken(Account account) throws IOException, SessionException {

        AccountManager accountManager = AccountManager.get(getContext());
        String authToken = accountManager.peekAuthToken(account, "full_token");
        if (TextUtils.isEmpty(authToken)) {
            try {
                authToken = accountManager.blockingGetAuthToken(account, "full_token", true);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                throw new SessionException();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Compares the fully qualified class name with each entry from getRunningServices; the
     * Integer.MAX_VALUE limit asks for the whole list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks coordinates in three tiers: the filter's fixed coordinates when current location is
     * off, otherwise the last known device fix, otherwise floats saved in default shared
     * preferences, each defaulting to 0 when absent.
     */
    public LatLng getLocationForEventSync() {
        FilterPreferenceManager filterPreferenceManager = FilterPreferenceManager.getInstance(getContext());
        FilterPreferenceManager.WhereFilterSettings whereFilterSettings = filterPreferenceManager.loadWhereFilterSettings();
        LatLng location;
        if (!whereFilterSettings.useCurrentLocation) {
            location = new LatLng(whereFilterSettings.latitude, whereFilterSettings.longitude);
        } else {
            // The anonymous subclass only supplies an empty onLocationChanged; it is used for the
            // single getLastKnownLocation call.
            LocationHelper locationHelper = new LocationHelper(getContext()) {
                @Override
                public void onLocationChanged(Location location) {
                }
            };
            Location currentLocation = locationHelper.getLastKnownLocation();
            if (currentLocation != null) {
                location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                location = new LatLng(sharedPref.getFloat("last_known_longitude", 0), sharedPref.getFloat("last_known_latitude", 0));
            }
        }
        return location;
    }

    /**
     * The badge is unread notifications plus unread chats, both narrowed from long to int before
     * summing; for example, 3 and 2 give a badge of 5.
     */
    private void updateHomeBadger() {
        NotificationDatabase db = DatabaseFactory.getNotificationDatabase(getContext());
        ChatDatabase chatDb = DatabaseFactory.getChatDatabase(getContext());

        int unreadNotifs = (int) db.getCountUnreadNotifications();
        int unreadChats = (int) chatDb.getCountUnreadChats();
        Log.d("RAINBOW", "There are " + (unreadNotifs + unreadChats) + " notifications");
        ShortcutBadger.with(getContext()).count(unreadNotifs + unreadChats);
    }
}
