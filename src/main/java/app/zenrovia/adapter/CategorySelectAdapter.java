/*
 * Shows a fixed array of categories as multiple-choice rows and keeps its own list of selected
 * categories. The list starts as a copy of the initially selected array. getView binds each row
 * from the items array, and its checked state comes from whether the selected list contains that
 * category. A click toggles the check mark, adds or removes the category from the list, and passes
 * the whole current selection to the listener as a new array.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.database.CategoryDatabase.CategoryRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter to show a list of selectable categories.
 */
public class CategorySelectAdapter extends ArrayAdapter<CategoryRecord> {

    /**
     * Rows are read straight from this array, and getCount returns its length, so the superclass's
     * own list is left empty.
     */
    private final CategoryRecord[] items;
    private List<CategoryRecord> selectedCategories;
    private OnCategorySelectionChangedListener selectionChangedListener;
    private LayoutInflater inflater;


    /**
     * Listener interface for category selection changes.
     */
    public interface OnCategorySelectionChangedListener {
        void onCategorySelectionChanged(CategoryRecord[] items);
    }


    /**
     * Class constructor, wrapping the given {@link CategoryRecord} array.
     *
     * @param context current context
     * @param items array of categories to show
     * @param selectedItems categories initially selected
     */
    public CategorySelectAdapter(Context context, CategoryRecord[] items, CategoryRecord[] selectedItems) {
        super(context, 0);
        this.items = items;
        // Wrapping the array in a new ArrayList gives a list that can grow or shrink, which the
        // click handler needs.
        this.selectedCategories = new ArrayList<>(Arrays.asList(selectedItems));
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(getContext());
        }

        bindView(convertView, items[position]);
        return convertView;
    }


    public View newView(Context context) {
        // The built-in multiple-choice layout's root is a checkable text view, which bindView and
        // the click handler cast to Checkable.
        View v = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
        ViewHolder holder = new ViewHolder();
        holder.name = ((TextView) v.findViewById(android.R.id.text1));
        v.setTag(holder);
        return v;
    }


    public void bindView(View view, CategoryRecord category) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(category.getLabel());
        ((Checkable) view).setChecked(selectedCategories.contains(category));
        // The click listener is replaced on each bind so that it toggles this row's category.
        view.setOnClickListener(makeOnClickListener(category));

    }


    private View.OnClickListener makeOnClickListener(final CategoryRecord category) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Checkable checkedTextView = (Checkable) view;
                if (checkedTextView.isChecked()) {
                    checkedTextView.setChecked(false);
                    // remove and contains rely on CategoryRecord equality, and remove drops only
                    // the first matching entry.
                    selectedCategories.remove(category);
                } else {
                    checkedTextView.setChecked(true);
                    // A category is only added when its row was unchecked, so the list gets no
                    // duplicate from clicks on a row that was bound from it.
                    selectedCategories.add(category);
                }

                if (selectionChangedListener != null) {
                    selectionChangedListener.onCategorySelectionChanged(
                            selectedCategories.toArray(new CategoryRecord[selectedCategories.size()]));
                }
            }
        };
    }


    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * Sets the category selection changed listener.
     *
     * @param selectionChangedListener category selection changed listener
     */
    public void setOnCategorySelectionChangedListener(OnCategorySelectionChangedListener selectionChangedListener) {
        this.selectionChangedListener = selectionChangedListener;
    }

    /**
     * View holder for category list items.
     */
    private class ViewHolder {
        ImageView icon;
        TextView name;
    }

}
