/*
 * Runs group creation and invitation replies on a worker thread through an IntentService, which
 * handles one queued request at a time. The static starters pack a group DTO and an optional icon
 * Uri, or an invitation id and an answer, into an Intent, and onHandleIntent dispatches on the
 * Intent's action. Creation calls the server in one of two ways: as a plain DTO, or, when an icon
 * is given, as separate typed parts plus the image bytes. It then broadcasts success with the new
 * id and stores the group and the signed-in account's membership locally. Any network or image
 * error broadcasts a failure instead. An invitation reply updates the server first and changes the
 * local database only if that call returns.
 */
package app.zenrovia.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.CreateGroupDTO;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.UpdateStateDTO;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.BitmapUtils;
import app.zenrovia.util.NamedTypedByteArray;
import app.zenrovia.util.PicassoCircleTransform;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.mime.TypedString;

public class GroupService extends IntentService {
    /**
     * These two action strings route work in onHandleIntent; an intent with any other action, or
     * with none, is ignored.
     */
    private static final String ACTION_CREATE_GROUP = "app.zenrovia.groups.action.CREATE_GROUP";
    private static final String ACTION_REPLY_GROUP_INVITATION = "app.zenrovia.groups.action.REPLY_GROUP_INVITATION";

    private static final String EXTRA_GROUP = "app.zenrovia.extra.GROUP";
    private static final String EXTRA_GROUP_ICON = "group_icon_uri";
    private static final String EXTRA_INVITATION_ID = "app.zenrovia.extra.INVITATION_ID";
    private static final String EXTRA_JOIN_GROUP = "app.zenrovia.extra.JOIN_GROUP";

    /**
     * Public so that receivers of the success broadcast can read the created group's id under this
     * key.
     */
    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String ACTION_CREATE_GROUP_SUCCESSFUL = "app.zenrovia.extra.CREATE_GROUP_SUCCESSFUL";

    /**
     * Sent with no extras whenever creation throws a RetrofitError or an IOException.
     */
    public static final String ACTION_CREATE_GROUP_FAILED = "app.zenrovia.extra.CREATE_GROUP_FAILED";

    /**
     * Starts this service to perform action Create group. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void createGroup(Context context, CreateGroupDTO group) {
        Intent intent = new Intent(context, GroupService.class);
        intent.setAction(ACTION_CREATE_GROUP);
        // The DTO travels as a Serializable extra and is cast back from getSerializableExtra in
        // onHandleIntent.
        intent.putExtra(EXTRA_GROUP, group);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Create group. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void createGroup(Context context, CreateGroupDTO group, Uri groupPicUri) {
        Intent intent = new Intent(context, GroupService.class);
        intent.setAction(ACTION_CREATE_GROUP);
        intent.putExtra(EXTRA_GROUP, group);
        // A null Uri here takes the plain createGroup path, the same as the two-argument overload.
        intent.putExtra(EXTRA_GROUP_ICON, groupPicUri);
        context.startService(intent);
    }

    public static void replyGroupInvitation(Context context, long invitationId, boolean accept) {
        Intent intent = new Intent(context, GroupService.class);
        intent.setAction(ACTION_REPLY_GROUP_INVITATION);
        intent.putExtra(EXTRA_INVITATION_ID, invitationId);
        intent.putExtra(EXTRA_JOIN_GROUP, accept);
        context.startService(intent);
    }

    public GroupService() {
        super("GroupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CREATE_GROUP.equals(action)) {
                CreateGroupDTO group = (CreateGroupDTO) intent.getSerializableExtra(EXTRA_GROUP);
                Uri picUri = intent.getParcelableExtra(EXTRA_GROUP_ICON);
                handleCreateGroup(group, picUri);
            } else if (ACTION_REPLY_GROUP_INVITATION.equals(action)) {
                // A missing id becomes -1, and a missing answer counts as acceptance.
                long invitationId = intent.getLongExtra(EXTRA_INVITATION_ID, -1);
                boolean accept = intent.getBooleanExtra(EXTRA_JOIN_GROUP, true);
                handleReplyGroupInvitation(invitationId, accept);
            }
        }
    }

    /**
     * Handle action Reply group invitation in the provided background thread with the provided
     * parameters.
     */
    private void handleReplyGroupInvitation(long invitationId, boolean accept) {
        try {
            ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());
            // Sends "accepted" or "declined". If this throws, the local update below is skipped,
            // so the database only changes after the server call returns.
            zenroviaConnector.updateGroupInvitation(invitationId, new UpdateStateDTO(accept ? "accepted" : "declined"));
            GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(getApplicationContext());
            if (accept) {
                groupDatabase.acceptInvitation(invitationId);
            } else {
                groupDatabase.declineInvitation(invitationId);
            }
        } catch (RetrofitError e) {
            // Failures here are only logged; no broadcast tells the caller.
            Log.e("GroupService", "This went wrong", e);
        }
    }

    /**
     * Handle action Create group in the provided background thread with the provided
     * parameters.
     */
    private void handleCreateGroup(CreateGroupDTO group, Uri picUri) {
        try {

            TypedString invitedUsers;
            // A null invitee list stays null and is passed as a null part in the icon request.
            if (group.getInvitedUsersIds() == null) {
                invitedUsers = null;
            } else {
                // The list is copied and set back onto the DTO after its toString form has been
                // taken as the invitees part for the icon request.
                ArrayList<Long> usersIdsAux = new ArrayList<Long>(group.getInvitedUsersIds());
                invitedUsers = new TypedString(group.getInvitedUsersIds().toString());
                group.setInvitedUsersIds(usersIdsAux);
            }

            ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());

            GroupDTO createdGroup;
            // Without an icon the whole DTO is sent in one call; with one, its fields go as
            // separate typed parts.
            if (picUri == null) {

                createdGroup = zenroviaConnector.createGroup(group);
            } else {
                ContentResolver c = getContentResolver();
                String mimeType = c.getType(picUri);

                // The public flag is sent as capitalised text, so true gives "true" and then
                // "True". The icon's file name takes its extension from the content type, so
                // "image/png" gives "icon.png".
                createdGroup = zenroviaConnector.createGroup(
                        new TypedString(group.getName()),
                        new TypedString(StringUtils.capitalize(String.valueOf(group.isPublic()))),
                        invitedUsers,
                        new NamedTypedByteArray(
                                "icon." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType),
                                mimeType,
                                getIconBytes(picUri)));
            }

            // The success broadcast goes out before the local database is written, so a receiver
            // may act before the group row exists.
            Intent groupCreatedIntent = new Intent(ACTION_CREATE_GROUP_SUCCESSFUL);
            groupCreatedIntent.putExtra(EXTRA_GROUP_ID, createdGroup.getId());
            getApplicationContext().sendBroadcast(groupCreatedIntent);

            DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> adapter = DTOAdapter.getGroupAdapter();
            GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(getApplicationContext());
            // Converts the server's GroupDTO into a GroupRecord and writes it, then links the
            // signed-in account to the new group as a member.
            groupDatabase.insertOrUpdate(adapter.convert(createdGroup));
            groupDatabase.addUserToGroup(AccountUtils.getZenroviaAccountId(getApplicationContext()), createdGroup.getId());
            // Observers of both the group and notification databases are told to refresh.
            groupDatabase.notifyChange();
            DatabaseFactory.getNotificationDatabase(getApplicationContext()).notifyChange();
        } catch (RetrofitError | IOException exception) {
            getApplicationContext().sendBroadcast(new Intent(ACTION_CREATE_GROUP_FAILED));
        }
    }

    /**
     * Loads the image synchronously through Picasso's get(), which can run here because
     * onHandleIntent is on a worker thread. The image is scaled and cropped to a 320 by 320
     * square, passed through PicassoCircleTransform, and turned into bytes by BitmapUtils.
     */
    private byte[] getIconBytes(Uri picUri) throws IOException {
        Picasso picasso = Picasso.with(getApplicationContext());
        Bitmap bitmap = picasso
                .load(picUri)
                .resize(320, 320)
                .centerCrop()
                .transform(new PicassoCircleTransform())
                .get();
        return BitmapUtils.toByteArray(bitmap);
    }

}
