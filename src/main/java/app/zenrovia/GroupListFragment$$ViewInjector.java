package app.zenrovia;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Binds the views that GroupListFragment marks with InjectView.
 */
public class GroupListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final GroupListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_search_groups, "field 'searchView'");
    target.searchView = (EditText) view;
    view = finder.findRequiredView(source, R.id.grid_groups, "field 'groupsGridView'");
    target.groupsGridView = (GridView) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_groups_in_list, "field 'hint'");
    target.hint = (TextView) view;
    view = finder.findRequiredView(source, R.id.button_new_group, "field 'createGroupButton'");
    target.createGroupButton = (Button) view;
  }

  public static void reset(GroupListFragment target) {
    target.searchView = null;
    target.groupsGridView = null;
    target.hint = null;
    target.createGroupButton = null;
  }
}
