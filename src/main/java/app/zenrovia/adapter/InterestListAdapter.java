/*
 * Extends the category list so that each category's icon acts as a check mark showing whether the
 * category is an interest. Headers are plain black text separators that show the category type.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.util.CheckableImageView;

/**
 * An adapter managing the interest list view
 */
public class InterestListAdapter extends CategoryListAdapter {

    /**
     * resourceId is passed straight to CategoryListAdapter.
     */
    public InterestListAdapter(Context context, int resourceId, Cursor cursor) {
        super(context, resourceId, cursor);
    }

    /**
     * Lets the base class fill the row first, then reuses its ViewHolder. The icon is checked only
     * when the is_interest column is exactly 1, and getColumnIndexOrThrow throws if the cursor has
     * no such column.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        CategoryListAdapter.ViewHolder holder = (CategoryListAdapter.ViewHolder) view.getTag();

        // set interest status
        ((CheckableImageView)holder.icon).setChecked(cursor.getInt(cursor.getColumnIndexOrThrow("is_interest")) == 1);
    }

    // separator with the category type in black text and no background
    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        // Reads the record for this position so its type can be used as the separator text.
        CategoryDatabase.CategoryRecord category = getItem(position);

        // A recycled separator view is reused as it is, and a new one is inflated only when none
        // is given.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_separator, null);
        }

        TextView text = (TextView) view.findViewById(R.id.text_separator);
        text.setText(category.getType());
        // Removes the background and forces black text on each call, so a reused view never keeps
        // other styling.
        view.setBackgroundDrawable(null);
        text.setTextColor(Color.BLACK);

        return view;
    }
}
