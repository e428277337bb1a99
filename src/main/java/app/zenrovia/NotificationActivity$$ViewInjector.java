/*
 * Binds NotificationActivity's sticky header list and empty-state text by layout id, and nulls
 * both in reset. Each found view is cast to its field's type, so a layout view of another class
 * fails at inject time.
 */
package app.zenrovia;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class NotificationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NotificationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_notifications, "field 'notificationsStickyList'");
    target.notificationsStickyList = (ExpandableStickyListHeadersListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'textEmpty'");
    target.textEmpty = (TextView) view;
  }

  public static void reset(NotificationActivity target) {
    target.notificationsStickyList = null;
    target.textEmpty = null;
  }
}
