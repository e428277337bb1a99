/*
 * Binds AddContactActivity's group list and create-group button by resource id once the layout is
 * set, and reset nulls both fields. Each lookup uses findRequiredView, so a layout lacking either
 * id fails at inject time.
 */
package app.zenrovia;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;

public class AddContactActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.AddContactActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_available_groups, "field 'availableGroupsView'");
    target.availableGroupsView = (ListView) view;
    view = finder.findRequiredView(source, R.id.button_create_group, "field 'createGroupButton'");
    target.createGroupButton = (Button) view;
  }

  public static void reset(app.zenrovia.AddContactActivity target) {
    target.availableGroupsView = null;
    target.createGroupButton = null;
  }
}
