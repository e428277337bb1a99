package app.zenrovia.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.ChatDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.util.AvatarUtil;

/**
 * Shows the messages of one chat room from a {@link ChatDatabase#getChatMessages} cursor: the
 * user's own messages on the right, everyone else's on the left with their avatar and name.
 */
public class ChatMessageCursorAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_RECEIVED = 0;
    private static final int VIEW_TYPE_SENT = 1;

    private final LayoutInflater inflater;
    private final String myJabberId;

    /**
     * @param myJabberId the user's own Jabber ID; messages from it are shown as sent. May be null,
     *                   in which case every message is shown as received.
     */
    public ChatMessageCursorAdapter(Context context, Cursor cursor, String myJabberId) {
        // The cursor is not requeried automatically; new data arrives by swapping cursors.
        super(context, cursor, false);
        this.inflater = LayoutInflater.from(context);
        this.myJabberId = myJabberId;
    }

    @Override
    public int getViewTypeCount() {
        // Lists only hand back recycled views of the same type. getItemViewType and newView must
        // decide the type the same way, or a received layout could be bound as sent.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // getItem moves the cursor to position before the sender is read.
        return isOwnMessage(cursor) ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Must agree with getItemViewType above, which uses the same check.
        int layout = isOwnMessage(cursor) ? R.layout.item_chat_message_sent : R.layout.item_chat_message_received;
        View view = inflater.inflate(layout, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.body = (TextView) view.findViewById(R.id.text_chat_message_body);
        holder.time = (TextView) view.findViewById(R.id.text_chat_message_time);
        // Sent rows have no sender name or avatar, so these stay null for them.
        holder.sender = (TextView) view.findViewById(R.id.text_chat_message_sender);
        holder.avatar = (ImageView) view.findViewById(R.id.image_chat_message_avatar);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.body.setText(cursor.getString(cursor.getColumnIndexOrThrow(ChatDatabase.BODY)));
        holder.time.setText(ChatDatabase.createDate(cursor.getLong(cursor.getColumnIndexOrThrow(ChatDatabase.TIMESTAMP))));

        // A null sender view marks a sent row, which shows no name or avatar.
        if (holder.sender != null) {
            // The user columns are null when the sender is not a known user; the raw sender name
            // from the room is shown then.
            String username = cursor.getString(cursor.getColumnIndexOrThrow(UserDatabase.USERNAME));
            holder.sender.setText(TextUtils.isEmpty(username)
                    ? cursor.getString(cursor.getColumnIndexOrThrow(ChatDatabase.SENDER))
                    : username);
        }
        if (holder.avatar != null) {
            String avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow(UserDatabase.AVATAR_URL));
            // Without a URL Picasso cancels any earlier load into the recycled view and shows the
            // placeholder; an empty URL would be rejected, so it is passed as null.
            AvatarUtil.load(context, TextUtils.isEmpty(avatarUrl) ? null : avatarUrl, holder.avatar);
        }
    }

    /**
     * Senders are stored as room nicknames, which are the local part of a Jabber ID, or as full
     * Jabber IDs; both are compared by their local part.
     */
    private boolean isOwnMessage(Cursor cursor) {
        // With no own id, every message is shown as received.
        if (myJabberId == null) {
            return false;
        }
        String sender = cursor.getString(cursor.getColumnIndexOrThrow(ChatDatabase.SENDER));
        // Example: sender "anna" and my id "Anna@host" both give "anna", and case is ignored, so
        // the message counts as mine.
        return sender != null && sender.split("@")[0].equalsIgnoreCase(myJabberId.split("@")[0]);
    }

    private static class ViewHolder {
        TextView body;
        TextView time;
        TextView sender;
        ImageView avatar;
    }
}
