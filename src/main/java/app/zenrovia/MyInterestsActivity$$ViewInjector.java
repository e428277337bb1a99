/*
 * Binds the required view with id list_categories to the activity's gridView field in inject, and
 * sets that field back to null in reset.
 */
package app.zenrovia;

import android.view.View;

import butterknife.ButterKnife;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class MyInterestsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.MyInterestsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_categories, "field 'gridView'");
    target.gridView = (StickyGridHeadersGridView) view;
  }

  public static void reset(app.zenrovia.MyInterestsActivity target) {
    target.gridView = null;
  }
}
