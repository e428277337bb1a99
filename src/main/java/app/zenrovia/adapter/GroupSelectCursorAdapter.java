/*
 * Shows groups as a multiple-choice list and keeps the set of chosen group ids in the adapter,
 * outside the row views. The list starts from the ids passed to the constructor. Each bind sets a
 * row's check mark from that list, because rows are recycled. Each click on a row flips its check
 * mark, adds or removes the id, and then sends the whole current selection as a long[] to the
 * optional listener.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.database.GroupDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class GroupSelectCursorAdapter extends CursorAdapter {
    private final Context context;
    private OnGroupSelectionChangedListener selectionChangedListener;

    private List<Long> selectedGroups;

    private LayoutInflater inflater;

    public GroupSelectCursorAdapter(Context context, Cursor cursor, Long[] selected) {
        super(context, cursor, false);
        this.context = context;
        // The array is copied into a growable list so that clicks can add and remove ids.
        // Duplicate ids in the array are kept.
        selectedGroups = new ArrayList<>(Arrays.asList(selected));
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Uses the platform multiple-choice row, whose root view implements Checkable; both the
        // bind and click code depend on that cast.
        View v = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) v.findViewById(android.R.id.text1);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        GroupDatabase.GroupRecord group = GroupDatabase.GroupRecord.fromCursor(cursor);
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.name.setText(group.getName());

        ((Checkable) v).setChecked(selectedGroups.contains(group.getId()));
        v.setOnClickListener(makeOnClickListener(group));
    }

    /**
     * Makes one listener per bind that holds the record for that row, so a click always toggles
     * the group the row currently shows.
     */
    private View.OnClickListener makeOnClickListener(final GroupDatabase.GroupRecord group) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Checkable checkable = (Checkable) v;
                if (checkable.isChecked()) {
                    checkable.setChecked(false);
                    // The id is boxed, so this removes the first matching id value and does not
                    // treat it as a list index.
                    selectedGroups.remove(group.getId());
                } else {
                    checkable.setChecked(true);
                    selectedGroups.add(group.getId());
                }

                if (selectionChangedListener != null) {
                    // Sends a new primitive copy of the selection, so listeners cannot change the
                    // adapter's list. For example, with ids 3 and 7 chosen, a click that unchecks
                    // 3 sends [7].
                    selectionChangedListener.onGroupSelectionChanged(ArrayUtils.toPrimitive(selectedGroups.toArray(new Long[selectedGroups.size()])));
                }
            }
        };
    }

    public void setOnGroupSelectionChangedListener(OnGroupSelectionChangedListener listener) {
        selectionChangedListener = listener;
    }

    public interface OnGroupSelectionChangedListener {
        void onGroupSelectionChanged(long[] groupIds);
    }

    private class ViewHolder {
        TextView name;
        ImageView icon;
    }
}
