/*
 * Copies the views behind the activity's eleven view fields out of a layout source and clears them
 * again. inject looks each view up by id through the finder, which insists that the view exists,
 * then casts it to the field's widget type. reset sets the same fields back to null, so the
 * activity holds no references to the old views.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FilterWhoActivity$$ViewInjector {
  /**
   * Each lookup passes a description of the target field, which the finder uses in its error if
   * the id is missing from the layout. The cast on the next line throws if the layout declares
   * another widget type for that id.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.FilterWhoActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.switch_filter_groups, "field 'filterByGroupSwitch'");
    target.filterByGroupSwitch = (Switch) view;
    view = finder.findRequiredView(source, R.id.text_hint, "field 'hintText'");
    target.hintText = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_groups, "field 'noGroupsText'");
    target.noGroupsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_contacts, "field 'contactsListView'");
    target.contactsListView = (ExpandableListView) view;
    view = finder.findRequiredView(source, R.id.container_settings, "field 'settingsContainer'");
    target.settingsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.container_contacts, "field 'contactsContainer'");
    target.contactsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.spinner_age_from, "field 'ageFromSpinner'");
    target.ageFromSpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.spinner_age_to, "field 'ageToSpinner'");
    target.ageToSpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.spinner_gender_restriction, "field 'genderSpinner'");
    target.genderSpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.spinner_group_restriction, "field 'groupSpinner'");
    target.groupSpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.checkbox_restrict_age, "field 'restrictAgeCheckbox'");
    target.restrictAgeCheckbox = (CheckBox) view;
  }

  /**
   * Nulls exactly the fields that inject assigns. Any field added to one method has to be added to
   * the other.
   */
  public static void reset(app.zenrovia.FilterWhoActivity target) {
    target.filterByGroupSwitch = null;
    target.hintText = null;
    target.noGroupsText = null;
    target.contactsListView = null;
    target.settingsContainer = null;
    target.contactsContainer = null;
    target.ageFromSpinner = null;
    target.ageToSpinner = null;
    target.genderSpinner = null;
    target.groupSpinner = null;
    target.restrictAgeCheckbox = null;
  }
}
