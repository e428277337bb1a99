package app.zenrovia.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.chat.EventChatActivity;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.EventUtil;
import app.zenrovia.util.JabberIdUtil;
import app.zenrovia.util.MyProfile;

import com.squareup.picasso.Picasso;

/**
 * Lists chat rooms from a {@link ChatDatabase#getAllChats} cursor, one row per room with its
 * latest message and unread count. Tapping a row opens that room.
 */
public class ChatThreadsCursorAdapter extends CursorAdapter {
    private static final String TAG = ChatThreadsCursorAdapter.class.getSimpleName();

    private final Activity activity;
    private final LayoutInflater inflater;

    public ChatThreadsCursorAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor, false);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_chat_thread, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.image_chat_thread_avatar);
        holder.title = (TextView) view.findViewById(R.id.text_chat_thread_title);
        holder.event = (TextView) view.findViewById(R.id.text_chat_thread_event);
        holder.lastMessage = (TextView) view.findViewById(R.id.text_chat_thread_last_message);
        holder.time = (TextView) view.findViewById(R.id.text_chat_thread_time);
        holder.unread = (TextView) view.findViewById(R.id.text_chat_thread_unread);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final String chatName = cursor.getString(cursor.getColumnIndexOrThrow(ChatDatabase.CHAT_NAME));
        String username = cursor.getString(cursor.getColumnIndexOrThrow(UserDatabase.USERNAME));
        String body = cursor.getString(cursor.getColumnIndexOrThrow(ChatDatabase.BODY));
        long time = cursor.getLong(cursor.getColumnIndexOrThrow(ChatDatabase.ALIAS_TIME));
        int unread = cursor.getInt(cursor.getColumnIndexOrThrow(ChatDatabase.DERIVED_UNREAD_COUNT));

        // Any earlier avatar load into this recycled row must not land after the new image.
        Picasso.with(context).cancelRequest(holder.avatar);
        if (!JabberIdUtil.isOrganiserChat(chatName)) {
            holder.title.setText(context.getResources().getString(R.string.event_chat_activity_group_chat));
            holder.avatar.setImageResource(R.drawable.ic_group_chat);
        } else {
            // A private room is shown under the other person's name and avatar.
            UserDatabase.UserRecord partner = getChatPartner(context, chatName);
            holder.title.setText(partner != null && !TextUtils.isEmpty(partner.getName())
                    ? partner.getName()
                    : context.getResources().getString(R.string.event_chat_activity_private_chat));
            String avatarUrl = partner != null ? partner.getAvatarUrl() : null;
            AvatarUtil.load(context, TextUtils.isEmpty(avatarUrl) ? null : avatarUrl, holder.avatar);
        }

        String eventDescription = getEventDescription(context, chatName);
        holder.event.setText(eventDescription);
        holder.event.setVisibility(TextUtils.isEmpty(eventDescription) ? View.GONE : View.VISIBLE);

        // The columns belong to the room's latest message, e.g. "Anna: see you there".
        holder.lastMessage.setText(username + ": " + body);
        holder.time.setText(ChatDatabase.createDate(time));

        holder.unread.setText(String.valueOf(unread));
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.title.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);

        view.setOnClickListener(v -> EventChatActivity.start(activity, chatName));
    }

    /**
     * Private room names hold both ids, "e<event>-o<organiser>-u<user>" with an optional
     * "_<suffix>"; the partner is whichever of the two is not the local user. Returns null when
     * the name does not have that form or the partner is not stored.
     */
    public static UserDatabase.UserRecord getChatPartner(Context context, String chatName) {
        try {
            String localPart = chatName.split("@")[0];
            String user;
            String organiser;
            if (localPart.contains("_")) {
                user = localPart.split("-u")[1].split("_")[0];
                organiser = localPart.split("_")[0].split("-o")[1];
            } else {
                user = localPart.split("-u")[1];
                organiser = localPart.split("-u")[0].split("-o")[1];
            }
            UserDatabase.UserRecord me = MyProfile.get(context);
            String partnerId = (me != null && user.equals(String.valueOf(me.getId()))) ? organiser : user;
            return UserDatabase.getUser(context, Long.parseLong(partnerId));
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot find the chat partner of " + chatName, e);
            return null;
        }
    }

    /**
     * The description of the room's event, or null when the room name holds no event id or the
     * event is not stored.
     */
    private static String getEventDescription(Context context, String chatName) {
        try {
            EventDatabase.EventRecord event = EventDatabase.getEvent(context, JabberIdUtil.getEventIdFromJid(chatName));
            return event == null ? null : EventUtil.getEventDescription(context, event);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot find the event of " + chatName, e);
            return null;
        }
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView title;
        TextView event;
        TextView lastMessage;
        TextView time;
        TextView unread;
    }
}
