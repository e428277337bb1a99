/*
 * Binds the three annotated views of ContactListFragment by looking up their ids in the inflated
 * source and casting them into the target's fields. reset sets the same fields back to null.
 */
package app.zenrovia;

import android.view.View;

import butterknife.ButterKnife;

public class ContactListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.ContactListFragment target, Object source) {
    View view;
    // Each lookup is required, and the quoted field description is used in the error if the id is
    // missing from the layout.
    view = finder.findRequiredView(source, app.zenrovia.R.id.list_phonebook_contacts, "field 'contactsListView'");
    target.contactsListView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, app.zenrovia.R.id.text_search, "field 'searchView'");
    target.searchView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, app.zenrovia.R.id.text_no_calendar_contacts_hint, "field 'hint'");
    target.hint = (android.widget.TextView) view;
  }

  /**
   * This clears the fields set by inject so the fragment no longer refers to its views.
   */
  public static void reset(app.zenrovia.ContactListFragment target) {
    target.contactsListView = null;
    target.searchView = null;
    target.hint = null;
  }
}
