package app.zenrovia.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers for sizing views.
 */
public class ViewUtil {

    /**
     * Sets the list's height to the sum of its rows and dividers, so a list inside a scroll view
     * shows every row instead of scrolling on its own. Does nothing while the list has no
     * adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Rows are measured at the list's own width, so wrapped text gets its real height. Before
        // the list has been laid out its width is 0, and rows are then measured unconstrained.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        // Every row is built and measured, so the cost grows with the adapter's size.
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is recycled, since rows of different view types must not share one.
            View row = adapter.getView(i, null, listView);
            // Rows without layout params are measured as full width and wrapped height.
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += row.getMeasuredHeight();
        }

        // Null layout params throw here, so the list must already be inside a layout.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers between them.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        // Makes the parent lay the list out again at the new height.
        listView.requestLayout();
    }
}
