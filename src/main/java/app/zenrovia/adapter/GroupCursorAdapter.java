/*
 * Shows groups from a cursor as tiles with a name, an optional add-user button and a round icon.
 * Each bind reads one group record, shows the add-user button only for public groups or ones
 * created by the current user, and forwards its clicks to an outside item-click listener. Tapping
 * the icon or the name opens the group details screen when the group still exists in the local
 * database.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.GroupDetailsActivity;
import app.zenrovia.R;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.PicassoCircleTransform;

import com.squareup.picasso.Picasso;

public class GroupCursorAdapter extends CursorAdapter {

    private final Context context;

    private AdapterView.OnItemClickListener onAddUserClickListener;

    private int layoutResourceId;
    private LayoutInflater inflater;
    /**
     * The current user's id, set only by the two-argument constructor; through the three-argument
     * one it stays 0.
     */
    private long myId;


    public GroupCursorAdapter(Context context, Cursor data) {
        // Uses the default grid tile layout.
        this(context, R.layout.item_group_grid_list, data);
        this.myId = MyProfile.get(context).getId();
    }

    public void setOnAddUserClickListener(AdapterView.OnItemClickListener onAddUserClickListener) {
        this.onAddUserClickListener = onAddUserClickListener;
    }

    /**
     * The layout must contain the name view, since bindView sets its text unchecked, while the
     * add-user button and icon may be absent.
     */
    public GroupCursorAdapter(Context context, int layoutResourceId, Cursor data) {
        super(context, data, false);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        // Moves the shared cursor to read the row's _id column and throws if the cursor has no
        // such column.
        c.moveToPosition(position);
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(layoutResourceId, null);
        ViewHolder holder = new ViewHolder();

        holder.name = (TextView) view.findViewById(R.id.text_group_name);
        holder.addUser = (ImageButton) view.findViewById(R.id.button_add_user);
        holder.icon = (ImageView) view.findViewById(R.id.image_group_icon);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        final GroupDatabase.GroupRecord group = GroupDatabase.GroupRecord.fromCursor(cursor);
        final GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);
        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.name.setText(group.getName());

        if (holder.addUser != null) {
            // E.g. a private group created by someone else hides the button with GONE, freeing its
            // space.
            holder.addUser.setVisibility( (group.isPublic() || group.getCreatorId() == myId) ? View.VISIBLE : View.GONE);
            holder.addUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAddUserClickListener != null) {
                        // No AdapterView exists here, so null is passed as the parent, with the
                        // row view, the cursor's position at click time and the group id as the id
                        // argument.
                        onAddUserClickListener.onItemClick(null, view, cursor.getPosition(), group.getId());
                    }
                }
            });
        }

        if (holder.icon != null) {

            // Reset first so a recycled view does not show the previous group's icon while Picasso
            // loads.
            holder.icon.setImageResource(R.drawable.group_grey);

            Picasso.with(context)
                    .load(group.getIconUrl())
                    .placeholder(R.drawable.group_grey)
                    .transform(new PicassoCircleTransform())
                    .error(R.drawable.group_grey)
                    .into(holder.icon);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at click time since the group may have been removed after the row
                    // was bound.
                    if (groupDatabase.groupExists(group.getId())) {
                        GroupDetailsActivity.start(context, group.getId());
                    }
                }
            });

        }

        if (holder.name != null) {
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupDatabase.groupExists(group.getId())) {
                        GroupDetailsActivity.start(context, group.getId());
                    }
                }
            });
        }

    }

    private class ViewHolder {
        TextView name;
        ImageButton addUser;
        ImageView icon;
    }

}
