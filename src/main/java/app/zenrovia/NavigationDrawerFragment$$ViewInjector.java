/*
 * Looks up each drawer entry of NavigationDrawerFragment's layout by resource id and stores it in
 * the fragment's matching field, and can set those fields back to null. inject runs when the
 * fragment calls ButterKnife.inject on its inflated root in onCreateView, so the click listeners
 * set right after that call find every field filled. The fields are package-private because this
 * class, in the same package, assigns them directly.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Binds the drawer entries that NavigationDrawerFragment marks with InjectView.
 */
public class NavigationDrawerFragment$$ViewInjector {
  /**
   * findRequiredView throws if the id is missing from source, and the quoted field text names the
   * field in that error. Each cast must match the field's declared type, or inflating a changed
   * layout fails with a ClassCastException here.
   */
  public static void inject(ButterKnife.Finder finder, final NavigationDrawerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_section_home, "field 'homeItem'");
    target.homeItem = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_section_my_activities, "field 'myActivitiesItem'");
    target.myActivitiesItem = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_section_contacts, "field 'contactsItem'");
    target.contactsItem = (TextView) view;
    // This entry is cast to ViewGroup rather than TextView, matching its field; changing either
    // the layout view or the field type means changing both.
    view = finder.findRequiredView(source, R.id.drawer_item_notifications, "field 'notificationsItem'");
    target.notificationsItem = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.text_drawer_notification_count, "field 'notificationCountView'");
    target.notificationCountView = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_item_find_people, "field 'findPeopleItem'");
    target.findPeopleItem = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_item_add_contact, "field 'addContactItem'");
    target.addContactItem = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_item_profile_settings, "field 'profileSettingsItem'");
    target.profileSettingsItem = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_item_about, "field 'aboutItem'");
    target.aboutItem = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_item_logout, "field 'logoutItem'");
    target.logoutItem = (TextView) view;
  }

  /**
   * Sets to null the same ten fields that inject fills, so a field added to or removed from one
   * method must change in the other too.
   */
  public static void reset(NavigationDrawerFragment target) {
    target.homeItem = null;
    target.myActivitiesItem = null;
    target.contactsItem = null;
    target.notificationsItem = null;
    target.notificationCountView = null;
    target.findPeopleItem = null;
    target.addContactItem = null;
    target.profileSettingsItem = null;
    target.aboutItem = null;
    target.logoutItem = null;
  }
}
