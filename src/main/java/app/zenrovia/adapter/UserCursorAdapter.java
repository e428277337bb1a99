/*
 * Cursor adapter for a list of users with sticky alphabetical headers. newView inflates the layout
 * and caches child views in a ViewHolder set as the tag, through buildViewHolder and
 * populateViewHolder, which a subclass can override. bindView then turns the cursor's current row
 * into a UserDatabase.UserRecord to fill the name and avatar. Headers group rows by the first
 * character of the name, and tapping an avatar opens UserActivity for that user.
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
import app.zenrovia.UserActivity;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.util.AvatarUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UserCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private final Context context;
    private int layoutResourceId;
    private LayoutInflater inflater;

    public UserCursorAdapter(Context context, Cursor c) {
        this(context, c, R.layout.item_user);
    }

    public UserCursorAdapter(Context context, Cursor c, int layoutResourceId) {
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
        viewHolder.name = (TextView) view.findViewById(R.id.text_username);
        viewHolder.icon = (ImageView) view.findViewById(R.id.image_user_icon);
    }

    protected ViewHolder buildViewHolder() {
        return new ViewHolder();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Moves the shared cursor to the requested row to read its _id column, then moves it back so
     * the position other callers see is unchanged; a cursor without an _id column makes this
     * throw.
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
        // The name view is used without a null check, so the layout must contain text_username;
        // the icon is optional.
        viewHolder.name.setText(user.getName());

        if (viewHolder.icon != null) {
            if (user.getAvatarUrl() != null) {
                AvatarUtil.load(context, user.getAvatarUrl(), viewHolder.icon);
            } else {
                viewHolder.icon.setImageResource(R.drawable.anon_user_grey);
            }
            // A new listener is set on each bind because a recycled row view may now show a
            // different user.
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserActivity.start(context, user.getId());
                }
            });
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_separator, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text_separator);
        // The header shows the first character of the name, so every name must be non-empty.
        text.setText(String.valueOf(getItem(position).getName().charAt(0)));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the first character's code, so rows whose names start with the same
        // character share a header; it is case sensitive, e.g. Anna gives 65 and anna gives 97.
        return getItem(position).getName().charAt(0);
    }


    protected class ViewHolder {
        TextView name;
        ImageView icon;
    }
}
