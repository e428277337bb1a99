/*
 * Binds the list view and the empty-list hint of MyActivitiesFragment from an inflated view tree,
 * and clears both references again in reset.
 */
package app.zenrovia;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// Generated code from Butter Knife. Do not modify!
public class MyActivitiesFragment$$ViewInjector {
  /**
   * Each view found by id is cast to its field's type; the quoted string names the field being
   * bound.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.MyActivitiesFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_hint_no_events, "field 'hintNoEventsText'");
    target.hintNoEventsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_my_events, "field 'listView'");
    target.listView = (StickyListHeadersListView) view;
  }

  public static void reset(app.zenrovia.MyActivitiesFragment target) {
    target.hintNoEventsText = null;
    target.listView = null;
  }
}
