/*
 * Binds the three layout views that InvitationActivity uses to its package-visible fields, and
 * clears them again; inject must run after the activity's layout is set, since each view is looked
 * up in it by id.
 */
package app.zenrovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class InvitationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.InvitationActivity target, Object source) {
    View view;
    // The text argument names the target field so that a missing view can be reported against it.
    view = finder.findRequiredView(source, R.id.container_connection_request, "field 'connectionRequest'");
    target.connectionRequest = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.container_groups, "field 'containerGroups'");
    target.containerGroups = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.list_groups, "field 'listViewGroups'");
    target.listViewGroups = (ListView) view;
  }

  /**
   * Nulling the fields drops the activity's references to its views; any later use of them before
   * another inject would throw a NullPointerException.
   */
  public static void reset(app.zenrovia.InvitationActivity target) {
    target.connectionRequest = null;
    target.containerGroups = null;
    target.listViewGroups = null;
  }
}
