/*
 * Shows groups from a cursor as grid or list cells, each with the group name and a round icon
 * loaded by Picasso. The two-argument constructor uses the default layout and also reads the
 * user's own id from the profile. newView inflates the cell once and caches its views in a
 * ViewHolder, and bindView refills that cached cell from the cursor row. Tapping the icon opens
 * the group details screen, but only if the group still exists in the group database when the tap
 * happens.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.GroupDetailsActivity;
import app.zenrovia.R;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.PicassoCircleTransform;

import com.squareup.picasso.Picasso;

public class GroupInviteCursorAdapter extends CursorAdapter {
    private final Context context;

    private AdapterView.OnItemClickListener onAddUserClickListener;

    private long myId;

    private int layoutResourceId;

    private LayoutInflater inflater;


    /**
     * Uses the default grid cell layout, then reads the current profile id into myId after the
     * shared setup in the three-argument constructor.
     */
    public GroupInviteCursorAdapter(Context context, Cursor cursor) {
        this(context, R.layout.item_group_grid_list, cursor);

        myId = MyProfile.get(context).getId();
    }

    public void setOnAddUserClickListener(AdapterView.OnItemClickListener onAddUserClickListener) {
        this.onAddUserClickListener = onAddUserClickListener;
    }


    public GroupInviteCursorAdapter(Context context, int resource, Cursor cursor) {
        // Passing false turns off automatic requery, so new data only appears when the owner of
        // the adapter swaps or changes the cursor.
        super(context, cursor, false);
        this.context = context;
        layoutResourceId = resource;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Moves the shared cursor to the given position and reads its "_id" column, and leaves the
     * cursor at that position afterwards.
     */
    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The cell is inflated with no parent, so layout parameters on its root element are not
        // applied against the list.
        View v = inflater.inflate(layoutResourceId, null);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) v.findViewById(R.id.text_group_name);
        holder.icon = (ImageView) v.findViewById(R.id.image_group_icon);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        GroupDatabase.GroupRecord group = GroupDatabase.GroupRecord.fromCursor(cursor);
        final GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.name.setText(group.getName());

        // The layout passed to the constructor may not contain an icon view, so the icon steps are
        // skipped when it is missing.
        if (holder.icon != null) {
            // Recycled cells still show the previous group's icon, so the icon is reset to the
            // grey default before the new load starts.
            holder.icon.setImageResource(R.drawable.group_grey);
            Picasso.with(context)
                    .load(group.getIconUrl())
                    .placeholder(R.drawable.group_grey)
                    .transform(new PicassoCircleTransform())
                    .error(R.drawable.group_grey)
                    .into(holder.icon);
            // The group's existence is checked when the tap happens rather than at bind time, so a
            // group removed after binding does not open a details screen.
            holder.icon.setOnClickListener(view -> {
                if (groupDatabase.groupExists(group.getId())) {
                    GroupDetailsActivity.start(context, group.getId());
                }
            });
        }
    }

    private class ViewHolder {
        TextView name;
        ImageView icon;
    }

}
