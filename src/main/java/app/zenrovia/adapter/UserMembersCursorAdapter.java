/*
 * Cursor adapter that lists the members of a group, by default with the item_user_from_group
 * layout. newView inflates a row and caches its name and icon views in a ViewHolder tag through
 * the overridable buildViewHolder and populateViewHolder. bindView then converts the cursor's
 * current row into a UserDatabase.UserRecord to fill those views. Rows have no click handling and
 * no headers.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.util.AvatarUtil;

public class UserMembersCursorAdapter extends CursorAdapter {

    private final Context context;
    private int layoutResourceId;
    private LayoutInflater inflater;

    public UserMembersCursorAdapter(Context context, Cursor c) {
        this(context, c, R.layout.item_user_from_group);
    }

    public UserMembersCursorAdapter(Context context, Cursor c, int layoutResourceId) {
        super(context, c, false);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(layoutResourceId, null);
        ViewHolder viewHolder = buildViewHolder();
        populateViewHolder(viewHolder, view);
        view.setTag(viewHolder);
        return view;
    }

    protected void populateViewHolder(ViewHolder viewHolder, View view) {
        viewHolder.name = (TextView) view.findViewById(R.id.group_member_username);
        viewHolder.icon = (ImageView) view.findViewById(R.id.image_group_member_icon);
    }

    protected ViewHolder buildViewHolder() {
        return new ViewHolder();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Reads _id at the given position, then restores the cursor to where it was, leaving the row
     * position other callers use as it found it; a cursor without an _id column makes this throw.
     */
    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        int oldPosition = c.getPosition();
        c.moveToPosition(position);
        long id = c.getLong(c.getColumnIndexOrThrow("_id"));
        c.moveToPosition(oldPosition);
        return id;
    }

    @Override
    public UserDatabase.UserRecord getItem(int position) {
        Cursor c = (Cursor) super.getItem(position);
        return UserDatabase.UserRecord.fromCursor(c);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final UserDatabase.UserRecord user = UserDatabase.UserRecord.fromCursor(cursor);

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The name view is used unchecked, so the layout must hold group_member_username; the icon
        // is optional and gets the grey anonymous image when the user has no avatar URL.
        viewHolder.name.setText(user.getName());

        if (viewHolder.icon != null) {
            if (user.getAvatarUrl() != null) {
                AvatarUtil.load(context, user.getAvatarUrl(), viewHolder.icon);
            } else {
                viewHolder.icon.setImageResource(R.drawable.anon_user_grey);
            }
        }
    }

    protected class ViewHolder {
        TextView name;
        ImageView icon;
    }
}
