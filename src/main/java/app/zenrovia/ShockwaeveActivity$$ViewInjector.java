/*
 * Looks up the six views of ShockwaeveActivity's layout by id and stores them in the activity's
 * package-private fields, and can reset those fields to null. inject runs from
 * ButterKnife.inject(this) in onCreate, after setContentView, so the views exist when they are
 * searched for.
 */
package app.zenrovia;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Binds the views that ShockwaeveActivity marks with InjectView.
 */
public class ShockwaeveActivity$$ViewInjector {
  /**
   * findRequiredView throws if an id is absent, and each cast must match the field's declared
   * type.
   */
  public static void inject(ButterKnife.Finder finder, final ShockwaeveActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_shockwaeve_waevers, "field 'contactsNearbyListView'");
    target.contactsNearbyListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_waevers_nearby, "field 'noContactsNearbyHint'");
    target.noContactsNearbyHint = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_shockwaeve_phone_contacts, "field 'phoneContactsListView'");
    target.phoneContactsListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_phone_contacts, "field 'noPhoneContactsHint'");
    target.noPhoneContactsHint = (TextView) view;
    view = finder.findRequiredView(source, R.id.button_send_shockwaeve, "field 'sendButton'");
    target.sendButton = (Button) view;
    view = finder.findRequiredView(source, R.id.progress_shockwaeve, "field 'progress'");
    target.progress = (ProgressBar) view;
  }

  /**
   * Clears exactly the six fields that inject sets; the two lists must stay in step.
   */
  public static void reset(ShockwaeveActivity target) {
    target.contactsNearbyListView = null;
    target.noContactsNearbyHint = null;
    target.phoneContactsListView = null;
    target.noPhoneContactsHint = null;
    target.sendButton = null;
    target.progress = null;
  }
}
