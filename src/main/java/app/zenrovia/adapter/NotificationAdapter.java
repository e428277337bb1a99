/*
 * Turns a cursor of notification rows into list items for a sticky-header list. newView inflates a
 * row and stores its child views in a ViewHolder tag. bindView reads that tag, looks up the
 * application, invitation, group or contact record the row points to, and fills the title,
 * subtitle, subsubtitle, avatar and accept/decline buttons for the row's type. Accept and decline
 * listeners call a service method, then rewrite the notification row's type and group and call
 * notifyChange on the notification database. getHeaderView and getHeaderId use the
 * notification_group_type column, whose leading character selects the section a row falls under.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.AvailabilityDetailsActivity;
import app.zenrovia.EventDetailsActivity;
import app.zenrovia.GroupDetailsActivity;
import app.zenrovia.MyUserActivity;
import app.zenrovia.R;
import app.zenrovia.UserActivity;
import app.zenrovia.database.ActivityApplicationDatabase;
import app.zenrovia.database.ActivityInvitationDatabase;
import app.zenrovia.database.ContactInvitationDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.NotificationDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.service.EventService;
import app.zenrovia.service.GroupService;
import app.zenrovia.service.UserService;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.EventUtil;
import app.zenrovia.util.MyProfile;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * @class NotificationAdapter
 * @brief Custom adapter that handles all the logic to display and handle various notification items.
 */
public class NotificationAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    /**
     * Kept because getHeaderView and describeEvent receive no context parameter and need it for
     * inflating layouts and reading string resources.
     */
    private Context                  context;
    /**
     * Obtained once in the constructor and captured by every accept and decline listener, which
     * use it to rewrite the clicked notification's row.
     */
    private NotificationDatabase     notificationDatabase;

    // ==============================================================================
    //                                 PUBLIC
    // ==============================================================================

    /**
     * Constructor.
     * @param context the context
     * @param c       the cursor
     */
    public NotificationAdapter(Context context, Cursor c) {
        // Passing false turns off CursorAdapter's auto-requery mode, so updated data appears only
        // when a new cursor is handed to the adapter.
        super(context, c, false);
        // Fetched before any row is bound, because the listeners created in bindView read this
        // field when they are clicked.
        notificationDatabase = DatabaseFactory.getNotificationDatabase(context);
        this.context = context;
    }

    /**
     * Inflate a new view and return it.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent, so the item layout's root is returned as is and not attached to
        // the list here.
        final View view = LayoutInflater.from(context).inflate(R.layout.item_notification, null);

        // Configure the holder.
        final ViewHolder holder = new ViewHolder();
        // The child views are looked up once per inflated view. Recycled views reuse the holder,
        // so bindView never calls findViewById.
        holder.title    = (TextView) view.findViewById(R.id.text_title);
        holder.subtitle = (TextView) view.findViewById(R.id.text_subtitle);
        holder.subsubtitle = (TextView) view.findViewById(R.id.text_subsubtitle);
        holder.icon     = (ImageView) view.findViewById(R.id.image_icon);
        holder.decline  = (ImageButton) view.findViewById(R.id.button_decline);
        holder.accept   = (ImageButton) view.findViewById(R.id.button_accept);

        // Set the tag.
        view.setTag(holder);

        // CursorAdapter passes this view to bindView, which depends on the holder tag set just
        // above.
        return view;
    }

    /**
     * Caches the six child views of a notification item. bindView casts the view's tag back to
     * this type, so any view it binds must have come from newView.
     */
    private static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView subsubtitle;
        ImageView icon;
        ImageButton decline;
        ImageButton accept;
    }
    /**
     * Bind the contents of the cursor to a given view.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views are recycled, and each branch sets only some of the fields, visibilities and
        // listeners. Subsubtitle visibility and click listeners are reset first; other values a
        // branch does not touch carry over from whatever row used the view before.
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Set back to visible because the contact branches hide the subsubtitle with GONE, and a
        // recycled view would otherwise stay hidden for every later row type.
        holder.subsubtitle.setVisibility(View.VISIBLE);
        // Clears the root first because the application, cancellation, declined and zenrovia
        // branches put a listener on the whole row. The accept and decline buttons are not cleared
        // here; each branch that makes them visible also assigns both of their listeners.
        clearClick(view);
        clearClick(holder.icon);
        clearClick(holder.title);
        clearClick(holder.subtitle);
        clearClick(holder.subsubtitle);
        // All four handles are fetched on every bind, but only the lookup block matching the row's
        // type uses one of them.
        ActivityApplicationDatabase activityApplicationDatabase = DatabaseFactory.getActivityApplicationDatabase(context);
        ActivityInvitationDatabase activityInvitationDatabase = DatabaseFactory.getActivityInvitationDatabase(context);
        GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);
        ContactInvitationDatabase contactInvitationDatabase = DatabaseFactory.getContactInvitationDatabase(context);

        // The locals below are filled by the lookup blocks and read by the display chain further
        // down. A zero or null means the lookup for this type did not run or found no row.
        final String notificationType;
        String activityState = null;
        EventDatabase.EventRecord activity = null;
        long applicationId = 0;
        long activityInvitationId = 0;
        long groupInvitationId = 0;
        GroupDatabase.GroupRecord group = null;
        UserDatabase.UserRecord groupInvitor = null;
        long contactInviteID = 0;

        // Notification type and ID
        notificationType = cursor.getString(cursor.getColumnIndexOrThrow("notification_type"));
        // The row's _id is captured by the accept and decline listeners, so they rewrite exactly
        // the notification that was tapped.
        final long notificationId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        // My user ID
        final long myId = MyProfile.get(context).getId();

        // User ID
        final long userId = cursor.getLong(cursor.getColumnIndexOrThrow("sender_id"));

        // Loaded for every row, whatever its type. A failed lookup only prints the stack trace and
        // leaves groupInvitor null, which the group lookup checks before loading an avatar.
        try{
            groupInvitor = UserDatabase.getUser(context, userId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Event Applications
        if (notificationType.contentEquals("application") || notificationType.contentEquals("event_application.accepted")
                || notificationType.contentEquals("application.cancelled") || notificationType.contentEquals("event_application.declined")) {
            // These four application types share one lookup. The application row supplies the
            // applicant, the event and the status, which later become activityState and activity
            // for the display chain.
            applicationId = cursor.getLong(cursor.getColumnIndexOrThrow("application_id"));
            final Cursor activityApplicationCursor = activityApplicationDatabase.getActivityApplication(applicationId);
            // moveToFirst is false when no application row has this ID. The else path then shows
            // the notification's sender, and activity stays null.
            if(activityApplicationCursor.moveToFirst()) {
                final long applicationUserId = activityApplicationCursor.getLong(activityApplicationCursor.getColumnIndexOrThrow("user_id"));
                final long activityId = activityApplicationCursor.getLong(activityApplicationCursor.getColumnIndexOrThrow("event_id"));
                activityState = activityApplicationCursor.getString(activityApplicationCursor.getColumnIndexOrThrow("status"));
                final UserDatabase.UserRecord applicationUser = UserDatabase.getUser(context, applicationUserId);
                activity = EventDatabase.getEvent(context, activityId);

                String applicationUserName = applicationUser.getName();
                // The "you" label is chosen by comparing the notification's sender with myId. The
                // displayed name, avatar and profile link otherwise come from the applicant on the
                // application row.
                if (userId == myId) {
                    applicationUserName = context.getResources().getString(R.string.notification_adapter_you);
                    holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
                }else {
                    holder.icon.setOnClickListener(v -> UserActivity.start(context, applicationUserId));
                }
                holder.title.setText(applicationUserName);
                // With a null avatar URL nothing is loaded, and the icon keeps whatever image it
                // held.
                if (applicationUser.getAvatarUrl() != null) AvatarUtil.load(context, applicationUser.getAvatarUrl(), holder.icon);
            }
            else{
                // Fallback when the application row is missing. sender_id is read again and holds
                // the same value as userId.
                final long senderID = cursor.getLong(cursor.getColumnIndexOrThrow("sender_id"));
                final UserDatabase.UserRecord senderRecord = UserDatabase.getUser(context, senderID);

                String applicationUserName = senderRecord.getName();
                if (senderID == myId) {
                    applicationUserName = context.getResources().getString(R.string.notification_adapter_you);
                    holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
                }else {
                    holder.icon.setOnClickListener(v -> UserActivity.start(context, senderID));
                }
                holder.title.setText(applicationUserName);
                if (senderRecord.getAvatarUrl() != null)AvatarUtil.load(context, senderRecord.getAvatarUrl(), holder.icon);
            }
            // Each lookup cursor is closed after the row is read.
            activityApplicationCursor.close();
        }

        // Event Invitations
        if(notificationType.contentEquals("event_invitation") || notificationType.contentEquals("event_invitation.accepted")
                || notificationType.contentEquals("event_invitation.declined")) {

            // Event invitation lookup. The invitation row gives the invited user, the event and
            // its state, in a column named state rather than status.
            activityInvitationId = cursor.getLong(cursor.getColumnIndexOrThrow("activity_invitation_id"));
            final Cursor activityInvitationCursor = activityInvitationDatabase.getInvitation(activityInvitationId);
            if(activityInvitationCursor.moveToFirst()) {
                final long invitedUserId = activityInvitationCursor.getLong(activityInvitationCursor.getColumnIndexOrThrow("user_id"));
                final long activityId = activityInvitationCursor.getLong(activityInvitationCursor.getColumnIndexOrThrow("event_id"));
                activityState = activityInvitationCursor.getString(activityInvitationCursor.getColumnIndexOrThrow("state"));
                activity = EventDatabase.getEvent(context, activityId);
                final UserDatabase.UserRecord invitedUser = UserDatabase.getUser(context, invitedUserId);
                String invitedUserName = invitedUser.getName();

                // As with applications, the "you" check uses the notification's sender, while the
                // name and profile link use the invited user from the invitation row.
                if (userId == myId) {
                    invitedUserName = context.getResources().getString(R.string.notification_adapter_you);
                    holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
                }else {
                    holder.icon.setOnClickListener(v -> UserActivity.start(context, invitedUserId));
                }

                holder.title.setText(invitedUserName);
                if (invitedUser.getAvatarUrl() != null) AvatarUtil.load(context, invitedUser.getAvatarUrl(), holder.icon);
            }
            else{
                // Fallback when no invitation row exists: the sender is shown and activity stays
                // null.
                final long senderID = cursor.getLong(cursor.getColumnIndexOrThrow("sender_id"));
                final UserDatabase.UserRecord senderRecord = UserDatabase.getUser(context, senderID);

                String senderUsername = senderRecord.getName();
                if (senderID == myId) {
                    senderUsername = context.getResources().getString(R.string.notification_adapter_you);
                    holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
                }else {
                    holder.icon.setOnClickListener(v -> UserActivity.start(context, senderID));
                }
                holder.title.setText(senderUsername);
                if (senderRecord.getAvatarUrl() != null)AvatarUtil.load(context, senderRecord.getAvatarUrl(), holder.icon);
            }
            activityInvitationCursor.close();
        }

        // User Groups

        if(notificationType.contentEquals("group_invitation") || notificationType.contentEquals("group_invitation.accepted")
                || notificationType.contentEquals("group_invitation.declined")) {
            // The ID is also written to logcat at debug level before the membership lookup.
            groupInvitationId = cursor.getLong(cursor.getColumnIndexOrThrow("group_invitation_id"));
            Log.d("RAINBOW", "group invitation id:" + groupInvitationId);
            final long senderID = cursor.getLong(cursor.getColumnIndexOrThrow("sender_id"));
            // Loaded before the membership lookup because both paths below use it: the found path
            // for the name and the fallback path for the avatar URL.
            final UserDatabase.UserRecord senderRecord = UserDatabase.getUser(context, senderID);

            // Finds the group membership row created by the invitation. Its group_id is then
            // resolved to a full group record for the display chain.
            final Cursor groupUserCursor = groupDatabase.getGroupsByInvitationId(groupInvitationId);
            if(groupUserCursor.moveToFirst()) {
                long groupID = groupUserCursor.getLong(groupUserCursor.getColumnIndexOrThrow("group_id"));
                long invitingUserID = groupUserCursor.getLong(groupUserCursor.getColumnIndexOrThrow("inviting_user_id"));
                final String status = groupUserCursor.getString(groupUserCursor.getColumnIndexOrThrow("member_state"));
                group = GroupDatabase.getGroup(context, groupID);

                String senderUsername = senderRecord.getName();
                if (userId == myId) {
                    senderUsername = context.getResources().getString(R.string.notification_adapter_you);
                    holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
                }else {
                    holder.icon.setOnClickListener(v -> UserActivity.start(context, userId));
                }

                holder.title.setText(senderUsername);
                // The avatar comes from groupInvitor, loaded at the top of bindView from the same
                // sender ID. That lookup can fail and leave it null.
                if (groupInvitor != null){
                    if (groupInvitor.getAvatarUrl() != null) AvatarUtil.load(context, groupInvitor.getAvatarUrl(), holder.icon);
                }
            }
            else{
                // Without a membership row the notification is treated as a group join: the group
                // ID comes from the group_join_id column instead.
                final long groupJoinID = cursor.getLong(cursor.getColumnIndexOrThrow("group_join_id"));
                final long joinSenderID = cursor.getLong(cursor.getColumnIndexOrThrow("sender_id"));

                group = GroupDatabase.getGroup(context, groupJoinID);

                final UserDatabase.UserRecord joinSender = UserDatabase.getUser(context, joinSenderID);

                // Defaults to a single space, so the title shows blank rather than a null name
                // when the sender is not in the user database.
                String senderUsername = " ";
                if (joinSender != null){
                    senderUsername = joinSender.getName();
                }

                // Here the check compares joinSenderID, read from the same sender_id column, so it
                // agrees with the userId comparisons elsewhere.
                if (joinSenderID == myId) {
                    senderUsername = context.getResources().getString(R.string.notification_adapter_you);
                    holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
                }else {
                    holder.icon.setOnClickListener(v -> UserActivity.start(context, joinSenderID));
                }

                if (joinSender != null){
                    // The null check is on joinSender, but the URL is read from senderRecord.
                    // Both are loaded from the same sender ID.
                    if (joinSender.getAvatarUrl() != null)AvatarUtil.load(context, senderRecord.getAvatarUrl(), holder.icon);
                }
                holder.title.setText(senderUsername);
            }
            groupUserCursor.close();
        }


        // Contact Invitations

        if(notificationType.contentEquals("contact_invitation") || notificationType.contentEquals("contact.accepted")) {

            // Contact invitation lookup. The invitation row supplies the sender, whose name and
            // avatar fill the title and icon.
            contactInviteID = cursor.getLong(cursor.getColumnIndexOrThrow("contact_invitation_id"));
            final Cursor contactInvitationCursor = contactInvitationDatabase.getInvitation(contactInviteID);
            if(contactInvitationCursor.moveToFirst()) {
                final long contactSenderId = contactInvitationCursor.getLong(contactInvitationCursor.getColumnIndexOrThrow("sender_id"));
                final long contactReceiverID = contactInvitationCursor.getLong(contactInvitationCursor.getColumnIndexOrThrow("receiver_id"));

                final UserDatabase.UserRecord contactSender = UserDatabase.getUser(context, contactSenderId);
                String contactSenderName = contactSender.getName();
                // The "you" check uses the notification's sender, while the name, avatar and
                // profile link come from the invitation's sender_id column.
                if (userId == myId) {
                    contactSenderName = context.getResources().getString(R.string.notification_adapter_you);
                    holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
                }else {
                    holder.icon.setOnClickListener(v -> UserActivity.start(context, contactSenderId));
                }
                holder.title.setText(contactSenderName);
                if (contactSender.getAvatarUrl() != null) AvatarUtil.load(context, contactSender.getAvatarUrl(), holder.icon);
            }
            // There is no fallback here: when no invitation row exists, the title and icon are
            // left as the recycled view had them.
            contactInvitationCursor.close();
        }

        // Event Application
        if ((notificationType.contentEquals("application") || notificationType.contentEquals("event_application.accepted")) && activity == null) {
            // Without the application row only the sender fallback above is shown.
            holder.accept.setVisibility(View.GONE);
            // Checked ahead of the type branches, so "application" and
            // "event_application.accepted" rows without an event never reach the activity.getId()
            // and activity.getStart() calls below.
            holder.decline.setVisibility(View.GONE);
        } else if (notificationType.contentEquals("application")) {
            // Content
            if(activityState.contentEquals("pending")) {
                // Only a pending application offers accept and decline. The status strings are
                // matched exactly, and any other status leaves the texts and button visibility as
                // they were.
                holder.accept.setVisibility(View.VISIBLE);
                holder.decline.setVisibility(View.VISIBLE);
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_wants_to_join_you_for));
                // Pending puts the event description in quotes on the subsubtitle. The accepted
                // and rejected cases instead append it to the subtitle after a space and leave the
                // subsubtitle untouched.
                holder.subsubtitle.setText("\"" + describeEvent(activity) + "\"");
            } else if (activityState.contentEquals("accepted")) {
                holder.accept.setVisibility(View.GONE);
                holder.decline.setVisibility(View.GONE);
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_is_joining_you_for) + " " + describeEvent(
                        activity));
            } else if (activityState.contentEquals("rejected")) {
                holder.accept.setVisibility(View.GONE);
                holder.decline.setVisibility(View.GONE);
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_was_declined_for_activity) + " " + describeEvent(
                        activity));
            }

            // Variables
            final Long senderId = Long.valueOf(userId);
            // activity is likewise set only when the application row exists; a notification
            // without that row is handled by the branch above.
            final long activityId = activity.getId();
            // Copied into a final local because applicationId is assigned twice and so cannot be
            // captured by the lambdas below.
            final long finalApplicationId = applicationId;

            // The icon is made visible explicitly because the view may be recycled.
            holder.icon.setVisibility(View.VISIBLE);

            // Behaviour
            view.setOnClickListener(v -> EventDetailsActivity.start(context, activityId));

            // After the service call, the row is rewritten to group "4_Zenrovia Activity Feed"
            // with type event_application.accepted and "YES". On its next bind the row takes the
            // event_application.accepted branch and falls under header '4'.
            holder.accept.setOnClickListener(v -> {
                UserService.acceptUserActivityApplication(context, finalApplicationId);

                notificationDatabase.updateGroupType(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "event_application.accepted", "YES");
                notificationDatabase.notifyChange();
            });

            // The decline path works the same way, but writes event_application.declined and "NO",
            // so the row then renders through the declined branch.
            holder.decline.setOnClickListener(v -> {
                UserService.rejectUserActivityApplication(context, finalApplicationId);

                notificationDatabase.updateGroupType(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "event_application.declined", "NO");
                notificationDatabase.notifyChange();
            });

        } else if (notificationType.contentEquals("application.cancelled")) {
            // Copied into a final local so the three listeners below can capture it.
            final EventDatabase.EventRecord finalActivity = activity;

            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);
            holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_can_no_longer_join));
            holder.subsubtitle.setText("\"" + describeEvent(activity) + "\"");

            // The root, title and subtitle all open the same event.
            view.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));
            holder.title.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));
            holder.subtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));

        } else if (notificationType.contentEquals("event_application.accepted")) {
            // activity is set here; a missing application row is handled by the first branch,
            // which shows the sender fallback.
            final long activityStartDateMillis = activity.getStart().getMillis();
            // Formats the event start relative to now at minute resolution. A start five minutes
            // in the past gives "5 minutes ago". The CharSequence result is cast to String.
            String activityStartDateFormatted = (String) DateUtils.getRelativeTimeSpanString(activityStartDateMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);

            // Formatted text containing the literal English substring "0 days ago" is replaced by
            // the localized "now" string.
            if (activityStartDateFormatted.contains ( "0 days ago" ))
            {
                activityStartDateFormatted = context.getResources().getString(R.string.notification_adapter_now);
            }

            // Only the subtitle differs by whether the viewer organises the event. The subsubtitle
            // has the form "\"<description>\" (<relative start>)", for example "\"<description>\"
            // (in 2 hours)".
            if (activity.getOrganiserId() == myId) {
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_joined_your_activity));
                holder.subsubtitle.setText("\"" + describeEvent(activity) + "\" (" + activityStartDateFormatted + ")");
            } else {
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_joined_the_activity));
                holder.subsubtitle.setText("\"" + describeEvent(activity) + "\" (" + activityStartDateFormatted + ")");
            }

            final EventDatabase.EventRecord finalActivity = activity;
            holder.title.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));
            holder.subtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));
            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);

        } else if (notificationType.contentEquals("event_application.declined")) {
            // The subtitle wording is chosen by whether the viewer organises the event. Both cases
            // show the event description on the subsubtitle.
            if (activity.getOrganiserId() == myId) {
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_was_declined_for_activity));
                holder.subsubtitle.setText("\"" + describeEvent(activity));
            } else {
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_were_declined_to_join));
                holder.subsubtitle.setText("\"" + describeEvent(activity));
            }
            final EventDatabase.EventRecord finalActivity = activity;
            // A tap anywhere on the row opens the event.
            view.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));

            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);
        }

        // Event Invitation
        else if(notificationType.contentEquals("event_invitation")) {
            final EventDatabase.EventRecord finalActivity = activity;
            // The organiser is looked up so the title and avatar show who sent the invitation.
            // This replaces the invited user's name set by the lookup block.
            final Long organiserId = activity.getOrganiser().getId();
            final UserDatabase.UserRecord organiser = UserDatabase.getUser(context, organiserId);

            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setText(organiser.getName());
            holder.accept.setVisibility(View.VISIBLE);
            holder.decline.setVisibility(View.VISIBLE);
            holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_invited_you_to_the_activity));
            holder.subsubtitle.setText(EventUtil.getEventDescription(context, activity));

            // Organiser
            holder.title.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));

            // Event
            holder.subtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));

            // Accept
            holder.accept.setOnClickListener(v -> {
                // Passes the notification's sender ID as the user, then rewrites the row to
                // event_invitation.accepted with "YES", so its next bind takes the accepted-reply
                // branch.
                EventService.joinActivity(context, finalActivity.getId(), userId);
                notificationDatabase.updateGroupType(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "event_invitation.accepted", "YES");
                notificationDatabase.notifyChange();
            });

            // Decline
            holder.decline.setOnClickListener(v -> {
                // Declining calls cancelActivity with the same arguments, then rewrites the row to
                // event_invitation.declined with "NO".
                EventService.cancelActivity(context, finalActivity.getId(), userId);
                notificationDatabase.updateGroupType(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "event_invitation.declined", "NO");
                notificationDatabase.notifyChange();
            });

            // Avatar
            AvatarUtil.load(context, organiser.getAvatarUrl(), holder.icon);

            // setOnClickListener replaces any earlier listener, so the title and subtitle
            // listeners set above are overwritten with identical ones. The subsubtitle receives
            // its listener only here.
            holder.subtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));
            holder.title.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));
            holder.subsubtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivity.getId()));
        }

        // Event Invitation Reply: Accepted
        else if(notificationType.contentEquals("event_invitation.accepted")) {
            final EventDatabase.EventRecord finalActivity = activity;
            // The ID is read once into a long, and the three listeners below capture that value.
            final long finalActivityId = finalActivity.getId();

            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);

            // When the viewer does not organise the event, the row describes the viewer's own
            // acceptance, with "you" as the title and the viewer's own avatar and profile link.
            if(finalActivity.getOrganiserId() != myId){
                // Content
                holder.title.setText(context.getResources().getString(R.string.notification_adapter_you));
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_you_have_accepted));
                holder.subsubtitle.setText("\"" + EventUtil.getEventDescription(context, activity) + "\"");

                AvatarUtil.load(context, MyProfile.get(context).getAvatarUrl(), holder.icon);
                holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
            }
            else{
                // Content: the title keeps the invited user's name set above
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_accepted_your_invitation));
                // The organiser's view keeps the invited user's name and avatar from the lookup
                // block and quotes the description.
                holder.subsubtitle.setText("\"" + EventUtil.getEventDescription(context, finalActivity) + "\"");
            }

            // Behaviour
            holder.subtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivityId));
            holder.title.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivityId));
            holder.subsubtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivityId));
        }

        // Event Invitation Reply: Declined
        else if(notificationType.contentEquals("event_invitation.declined")) {
            // The ID is read into a local that the listeners below capture.
            final long finalActivityId = activity.getId();

            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);

            // Same split as the accepted reply. Unlike the accepted case, the organiser's
            // subsubtitle shows the description without quotes.
            if(activity.getOrganiserId() != myId){
                // Content
                holder.title.setText(context.getResources().getString(R.string.notification_adapter_you));
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_you_have_declined));
                holder.subsubtitle.setText("\"" + EventUtil.getEventDescription(context, activity) + "\"");

                AvatarUtil.load(context, MyProfile.get(context).getAvatarUrl(), holder.icon);
                holder.icon.setOnClickListener(v -> MyUserActivity.start(context));
            }
            else{
                // Content: the title keeps the invited user's name set above
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_declined_your_invitation));
                holder.subsubtitle.setText(EventUtil.getEventDescription(context, activity));
            }

            // Behaviour
            holder.title.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivityId));
            holder.subtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivityId));
            holder.subsubtitle.setOnClickListener(v -> EventDetailsActivity.start(context, finalActivityId));
        }
        else if (notificationType.contentEquals("group_invitation")){

            // Group invitation: the group record and groupInvitor come from the lookups earlier in
            // bindView.
            holder.icon.setVisibility(View.VISIBLE);
            final GroupDatabase.GroupRecord finalGroup = group;
            holder.subsubtitle.setText(finalGroup.getName());
            // Uses groupInvitor, the sender record loaded at the very top of bindView, for the
            // avatar.
            AvatarUtil.load(context, groupInvitor.getAvatarUrl(), holder.icon);

            // Copied into a final local because groupInvitationId is assigned twice and cannot be
            // captured directly.
            final long finalGroupInvitationId = groupInvitationId;
            holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_invited_you_to_the_group));
            holder.accept.setVisibility(View.VISIBLE);
            holder.decline.setVisibility(View.VISIBLE);

            // The title, subtitle and subsubtitle all open the invited group's details.
            holder.title.setOnClickListener(v -> GroupDetailsActivity.start(context, finalGroup.getId()));
            holder.subtitle.setOnClickListener(v -> GroupDetailsActivity.start(context, finalGroup.getId()));
            holder.subsubtitle.setOnClickListener(v -> GroupDetailsActivity.start(context, finalGroup.getId()));

            // Accept
            holder.accept.setOnClickListener(v -> {
                GroupService.replyGroupInvitation(context, finalGroupInvitationId, true);
                // Besides the type, this also sets the row's sender to myId. On the next bind
                // userId equals myId, so the accepted branch shows "you" with the viewer's own
                // avatar and "you joined the group".
                notificationDatabase.updateGroupTypeAndSenderId(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "group_invitation.accepted", "YES", String.valueOf(myId));
                notificationDatabase.notifyChange();
            });

            // Decline
            holder.decline.setOnClickListener(v -> {
                GroupService.replyGroupInvitation(context, finalGroupInvitationId, false);
                // Declining also sets the sender to myId, so the declined branch later takes its
                // "you declined" wording.
                notificationDatabase.updateGroupTypeAndSenderId(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "group_invitation.declined", "NO", String.valueOf(myId));
                notificationDatabase.notifyChange();
            });

            holder.icon.setVisibility(View.VISIBLE);

        }
        else if (notificationType.contentEquals("group_invitation.accepted")){

            final GroupDatabase.GroupRecord finalGroup = group;

            // When the viewer is the sender, the row describes the viewer joining. Otherwise the
            // title keeps the sender's name set by the group lookup.
            if (userId == myId){
                holder.accept.setVisibility(View.GONE);
                holder.decline.setVisibility(View.GONE);

                holder.icon.setVisibility(View.VISIBLE);
                AvatarUtil.load(context, MyProfile.get(context).getAvatarUrl(), holder.icon);

                holder.title.setText( context.getResources().getString(R.string.notification_adapter_you));
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_you_joined_the_group));
            }
            else{
                holder.accept.setVisibility(View.GONE);
                holder.decline.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_has_joined_the_group));
            }

            // In both cases the group name goes on the subsubtitle, and the title and subtitle
            // open the group.
            holder.subsubtitle.setText(finalGroup.getName());
            holder.subtitle.setOnClickListener(v -> GroupDetailsActivity.start(context, finalGroup.getId()));
            holder.title.setOnClickListener(v -> GroupDetailsActivity.start(context, finalGroup.getId()));

        }
        else if (notificationType.contentEquals("group_invitation.declined")){

            final GroupDatabase.GroupRecord finalGroup = group;

            // In the viewer's own case the title is not set here. The group lookup already chose
            // "you", because its check compares the same sender_id with myId.
            if (userId == myId){
                holder.accept.setVisibility(View.GONE);
                holder.decline.setVisibility(View.GONE);

                AvatarUtil.load(context, MyProfile.get(context).getAvatarUrl(), holder.icon);
                holder.icon.setVisibility(View.VISIBLE);
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_you_declined_the_invitation_to_this_group));

            }
            else{
                holder.accept.setVisibility(View.GONE);
                holder.decline.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.subtitle.setText( context.getResources().getString(R.string.notification_adapter_has_declined_the_invitation_to_this_group));
            }

            holder.subsubtitle.setText(finalGroup.getName());
            holder.subtitle.setOnClickListener(v -> GroupDetailsActivity.start(context, finalGroup.getId()));
            holder.title.setOnClickListener(v -> GroupDetailsActivity.start(context, finalGroup.getId()));

        } else if (notificationType.contentEquals("contact_invitation")) {

            // A contact invitation shows both buttons. The title, avatar and icon listener come
            // from the contact lookup block.
            holder.accept.setVisibility(View.VISIBLE);
            holder.decline.setVisibility(View.VISIBLE);
            holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_would_like_to_connect));

            // Copied into a final local because contactInviteID is assigned twice and cannot be
            // captured directly.
            final long finalContactInvitationId = contactInviteID;
            final long finalUserId = userId;

            // Accept
            holder.accept.setOnClickListener(v -> {
                // After accepting, the row becomes contact.accepted with "YES". Its sender is
                // unchanged, so the next bind compares the same userId.
                UserService.acceptUserContactRequest(context, finalContactInvitationId);
                notificationDatabase.updateGroupType(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "contact.accepted", "YES");
                notificationDatabase.notifyChange();
            });

            // Decline
            holder.decline.setOnClickListener(v -> {
                UserService.declineContactRequest(context, finalContactInvitationId);
                // contact.declined has no lookup block above. Its branch below sets the title and
                // avatar itself, from the viewer's own profile.
                notificationDatabase.updateGroupType(String.valueOf(notificationId), "4_Zenrovia Activity Feed", "contact.declined", "NO");
                notificationDatabase.notifyChange();
            });

            // The title and subtitle open the sender's profile. The icon listener was already set
            // by the lookup block.
            holder.title.setOnClickListener(v -> UserActivity.start(context, finalUserId));
            holder.subtitle.setOnClickListener(v -> UserActivity.start(context, finalUserId));
            // Hidden for this type. The reset at the top of bindView makes it visible again for
            // the next row.
            holder.subsubtitle.setVisibility(View.GONE);

        }else if (notificationType.contentEquals("contact.accepted")){
            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);

            final long finalUserId = userId;
            // Looked up directly by the notification's sender, because this branch does not depend
            // on the contact lookup.
            final UserDatabase.UserRecord sender = UserDatabase.getUser(context, userId);

            // When the sender is the viewer, the title reads "you" with the viewer's own avatar.
            // Otherwise the sender's name becomes the title and the subsubtitle is hidden.
            if (finalUserId == myId){
                AvatarUtil.load(context, MyProfile.get(context).getAvatarUrl(), holder.icon);
                holder.title.setText(context.getResources().getString(R.string.notification_adapter_you));
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_accepted_to_connect));
                holder.subsubtitle.setText(sender.getName());
            }
            else{
                holder.title.setText(sender.getName());
                holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_accepted_to_connect2));
                holder.subsubtitle.setVisibility(View.GONE);
            }
        }else if (notificationType.contentEquals("contact.declined")){
            // Always rendered from the viewer's side: the viewer's own avatar, "you" as the title,
            // and the sender's name on the subsubtitle.
            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);

            final UserDatabase.UserRecord sender = UserDatabase.getUser(context, userId);

            AvatarUtil.load(context, MyProfile.get(context).getAvatarUrl(), holder.icon);
            holder.title.setText(context.getResources().getString(R.string.notification_adapter_you));
            holder.subtitle.setText(context.getResources().getString(R.string.notification_adapter_declined_to_connect));
            holder.subsubtitle.setText(sender.getName());

        } else if (notificationType.contentEquals("zenrovia")) {

            // The response column must hold a decimal number for this type, since Long.valueOf
            // throws NumberFormatException otherwise. A value of 0 means there is no availability
            // to open.
            final long senderID = cursor.getLong(cursor.getColumnIndexOrThrow("sender_id"));
            // The availability ID is stored in the response column
            final long zenroviaID = Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("response")));
            final UserDatabase.UserRecord sender = UserDatabase.getUser(context, senderID);

            // Captured by the listeners, which use it to confirm the sender exists locally before
            // opening a profile.
            UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);

            holder.title.setText(sender.getName());
            holder.icon.setVisibility(View.VISIBLE);
            AvatarUtil.load(context, sender.getAvatarUrl(), holder.icon);
            holder.subtitle.setText( context.getResources().getString(R.string.notification_adapter_sent_you_a_zenrovia));
            holder.accept.setVisibility(View.GONE);
            holder.decline.setVisibility(View.GONE);
            holder.subsubtitle.setVisibility(View.GONE);

            // Routing: the viewer's own row opens MyUserActivity. Otherwise a nonzero availability
            // ID opens its details. Failing that, the sender's profile opens only if the user
            // exists locally, and otherwise the tap does nothing.
            view.setOnClickListener(v -> {
                if (senderID != myId) {
                    if (zenroviaID != 0){
                        AvailabilityDetailsActivity.start(context, zenroviaID);
                    }
                    else {
                        if (userDatabase.userExists(senderID)) {

                            UserActivity.start(context, senderID);
                        }
                    }
                } else {
                    MyUserActivity.start(context);
                }
            });

            // The icon routes taps exactly as the root listener does.
            holder.icon.setOnClickListener(v -> {
                if (senderID != myId) {
                    if (zenroviaID != 0){
                        AvailabilityDetailsActivity.start(context, zenroviaID);
                    }
                    else {
                        if (userDatabase.userExists(senderID)) {
                            UserActivity.start(context, senderID);
                        }
                    }
                } else {
                    MyUserActivity.start(context);
                }
            });

            // The title routes taps exactly as the root listener does.
            holder.title.setOnClickListener(v -> {
                if (senderID != myId) {
                    if (zenroviaID != 0){
                        AvailabilityDetailsActivity.start(context, zenroviaID);
                    }
                    else {
                        if (userDatabase.userExists(senderID)) {
                            UserActivity.start(context, senderID);
                        }
                    }
                } else {
                    MyUserActivity.start(context);
                }
            });

            // The subtitle routes taps the same way. The subsubtitle is hidden and gets no
            // listener.
            holder.subtitle.setOnClickListener(v -> {
                if (senderID != myId) {
                    if (zenroviaID != 0){
                        AvailabilityDetailsActivity.start(context, zenroviaID);
                    }
                    else {
                        if (userDatabase.userExists(senderID)) {
                            UserActivity.start(context, senderID);
                        }
                    }
                } else {
                    MyUserActivity.start(context);
                }
            });

        }
    }

    /**
     * {@link StickyListHeadersAdapter} data source methods.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // CursorAdapter.getItem moves the shared cursor to this position and returns it, so the
        // column read below comes from this row.
        final Cursor cursor = (Cursor) getItem(position);

        // Inflate the view.
        final View layout = LayoutInflater.from(context).inflate(R.layout.list_separator_notifications, null);
        // A new header view is inflated on every call; convertView is not reused.
        final TextView text = (TextView) layout.findViewById(R.id.text_separator);

        // The group type is matched exactly against five known values. Any other value leaves the
        // separator's text as defined in the layout.
        final String groupName = cursor.getString(cursor.getColumnIndexOrThrow("notification_group_type"));
        if (groupName.contentEquals("0_Activity Requests")) {
            text.setText(context.getResources().getString(R.string.notification_adapter_activity_requests));
        }
        else if (groupName.contentEquals("1_Activity Invitations")){
            text.setText(context.getResources().getString(R.string.notification_adapter_activity_invitations));
        }
        else if (groupName.contentEquals("2_Group Invitations")){
            text.setText(context.getResources().getString(R.string.notification_adapter_group_invitations));
        }
        else if (groupName.contentEquals("3_Contact Invitations")){
            text.setText(context.getResources().getString(R.string.notification_adapter_contact_requests));
        }
        else if (groupName.contentEquals("4_Zenrovia Activity Feed")) {
            text.setText(context.getResources().getString(R.string.notification_adapter_zenrovia_activity_feed));
        }
        return layout;
    }

    @Override
    public long getHeaderId(int position) {
        // Like getHeaderView, getItem repositions the adapter's cursor before the column is read.
        final Cursor cursor = (Cursor) getItem(position);

        // Headers are keyed by the leading character of the group type
        final String groupType = cursor.getString(cursor.getColumnIndexOrThrow("notification_group_type"));
        // The leading char widens to a long, so "2_Group Invitations" gives '2', which is 50.
        // Consecutive rows with the same ID share one header. An empty group type would throw
        // StringIndexOutOfBoundsException.
        return groupType.charAt(0);
    }

    // ==============================================================================
    //                            PRIVATE METHODS
    // ==============================================================================

    /**
     * Describe an event.
     * @param event the event
     * @return a text describing the event suitable for display.
     */
    private String describeEvent(EventDatabase.EventRecord event) {
        // Delegates to EventUtil with the stored context. Some branches call EventUtil directly
        // with the bindView context instead.
        return EventUtil.getEventDescription(context, event);
    }

    /**
     * Remove a click listener left on a recycled view by an earlier row.
     * @param v the view
     */
    private static void clearClick(View v) {
        // setOnClickListener makes a view clickable even when passed null, so clickable is
        // switched off afterwards. Otherwise a child without a listener would still consume taps.
        v.setOnClickListener(null);
        v.setClickable(false);
    }
}
