/*
 * Binds a cursor of categories to rows and groups them under sticky headers by category type, for
 * both sticky list and sticky grid views. Which views a row has depends on the layout resource
 * passed in. With a switch, the row shows the label and reports toggles to the selection listener.
 * Without one, a text view shows the category name from CategoryIconResource, and any icon shows
 * the checkable image. getItem turns the cursor row into a CategoryRecord, and the header methods
 * use the record's type to build the header key and label.
 */
package app.zenrovia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.CategoryDatabase.CategoryRecord;
import app.zenrovia.util.CategoryIconResource;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter to present a list of {@link CategoryRecord} objects as checkable items in a {@link android
 * .widget.ListView}.
 */
public class CategoryListAdapter extends CursorAdapter implements StickyListHeadersAdapter, StickyGridHeadersSimpleAdapter {
    protected final Context context;
    /**
     * bindView reads this field, so only rows bound after setOnSelectionChangedListener report
     * toggles.
     */
    private OnSelectionChangedListener onSelectionChangedListener;
    private final int resourceId;


    /**
     * Listener for category selection changes.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(CategoryRecord item, boolean selection);
    }


    public CategoryListAdapter(Context context, int resourceId, Cursor cursor) {
        super(context, cursor, false);
        this.context = context;
        this.resourceId = resourceId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return makeItemView();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view.getTag() == null) {
            view = makeItemView();
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        final CategoryRecord category = CategoryRecord.fromCursor(cursor);

        if (holder.categorySwitch != null) {
            holder.categorySwitch.setText(category.getLabel());
            // The old listener is removed before setChecked so that restoring the state of a
            // recycled switch does not report a toggle for the category the row held before.
            holder.categorySwitch.setOnCheckedChangeListener(null);
            holder.categorySwitch.setChecked(category.isAvailableFor());

            if (onSelectionChangedListener != null) {
                // The lambda captures this row's CategoryRecord, so each toggle reports the
                // category currently shown.
                holder.categorySwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                        onSelectionChangedListener.onSelectionChanged(category, isChecked));
            }
        } else
        if (holder.categoryText != null)
        {
            CategoryIconResource cir = new CategoryIconResource();
            cir.setContext(context);
            holder.categoryText.setText(cir.nameCategories(category.getId()));
        }

        if (holder.icon != null) {
            CategoryIconResource cir = new CategoryIconResource();
            cir.setContext(context);
            // Resolves the icon from the category id with a fresh CategoryIconResource, just as
            // the name is resolved above.
            holder.icon.setImageResource(cir.checkableForCategory(category.getId()));
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        // Moves the shared cursor to the position and reads the "_id" column.
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }



    private View makeItemView() {
        View view = LayoutInflater.from(context).inflate(resourceId, null);
        ViewHolder holder = makeViewHolder(view);
        view.setTag(holder);
        return view;
    }


    @SuppressLint("WrongViewCast")
    private ViewHolder makeViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        // Each lookup returns null when the layout lacks that id, and bindView checks for null
        // before using the view.
        viewHolder.categorySwitch = ((Switch) view.findViewById(R.id.switch_category));
        viewHolder.categoryText = ((TextView) view.findViewById(R.id.text_category));
        viewHolder.icon = ((ImageView) view.findViewById(R.id.image_icon));

        return viewHolder;
    }


    @Override
    public CategoryRecord getItem(int position) {
        // The superclass returns the cursor moved to this position, and fromCursor turns that row
        // into a record.
        Cursor item = (Cursor) super.getItem(position);
        return CategoryRecord.fromCursor(item);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        CategoryRecord item = getItem(position);

        // A new header view is inflated on every call, and convertView is not reused.
        View headerView = LayoutInflater.from(context).inflate(R.layout.list_separator, null);
        TextView headerViewText = (TextView) headerView.findViewById(R.id.text_separator);

        headerViewText.setText(item.getType());

        return headerView;
    }

    @Override
    public long getHeaderId(int position) {
        CategoryRecord item = getItem(position);
        // Packs the first two characters of the type into one id, the second weighted by 256: for
        // "AB", 65 + 66 * 256 = 16961. Types that share their first two characters therefore share
        // a header, and a type needs at least two characters.
        return item.getType().charAt(0) + (item.getType().charAt(1) * 256);
    }


    public void setOnSelectionChangedListener(OnSelectionChangedListener selectionChangedListener) {
        this.onSelectionChangedListener = selectionChangedListener;
    }


    protected static class ViewHolder {
        Switch categorySwitch;
        TextView categoryText;
        ImageView icon;
    }
}
