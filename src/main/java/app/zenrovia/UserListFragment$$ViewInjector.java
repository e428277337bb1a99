/*
 * Connects UserListFragment to its layout: inject looks up each of three views by id in the source
 * through the finder and casts it into the matching field, and reset sets those fields back to
 * null.
 */
package app.zenrovia;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Binds the views that UserListFragment marks with InjectView.
 */
public class UserListFragment$$ViewInjector {
  /**
   * The quoted last argument names the field in the error that findRequiredView raises when an id
   * is absent from the source.
   */
  public static void inject(ButterKnife.Finder finder, final UserListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_search_contacts, "field 'searchView'");
    target.searchView = (EditText) view;
    view = finder.findRequiredView(source, R.id.list_my_contacts, "field 'contactsListView'");
    target.contactsListView = (StickyListHeadersListView) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_contacts, "field 'hint'");
    target.hint = (TextView) view;
  }

  public static void reset(UserListFragment target) {
    target.searchView = null;
    target.contactsListView = null;
    target.hint = null;
  }
}
