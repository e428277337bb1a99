/*
 * Binds the fragment's thirteen annotated view fields to views looked up by id in an inflated
 * layout, and clears them again. inject is called once the layout exists and before any code reads
 * those fields; reset nulls every field so the fragment no longer holds the views after they are
 * torn down.
 */
package app.zenrovia.eventwizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.zenrovia.R;

import butterknife.ButterKnife;

public class WhoFragment$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, which fails with the quoted field name in its
   * message when the id is absent. The cast that follows assumes the layout declares the matching
   * widget type; any other type fails at that line with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.eventwizard.WhoFragment target, Object source) {
    View view;
    // The same local is reused for every lookup, and each result is stored straight into the
    // target field.
    view = finder.findRequiredView(source, R.id.list_users, "field 'contactList'");
    target.contactList = (ExpandableListView) view;
    view = finder.findRequiredView(source, R.id.container_user_invitation_setting, "field 'invitationSettingsContainer'");
    target.invitationSettingsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.text_invitee_count, "field 'inviteeCountView'");
    target.inviteeCountView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_user_limit, "field 'inviteeLimitView'");
    target.inviteeLimitView = (TextView) view;
    view = finder.findRequiredView(source, R.id.container_contacts, "field 'contactsContainer'");
    target.contactsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.container_age_settings, "field 'ageContainer'");
    target.ageContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.container_limit_settings, "field 'limitContainer'");
    target.limitContainer = (ViewGroup) view;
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
    view = finder.findRequiredView(source, R.id.checkbox_limit_participants, "field 'limitParticipantsCheckbox'");
    target.limitParticipantsCheckbox = (CheckBox) view;
  }

  /**
   * The set of fields cleared here mirrors the set assigned in inject. Any field added to one
   * method must be added to the other so that no stale view reference survives.
   */
  public static void reset(app.zenrovia.eventwizard.WhoFragment target) {
    target.contactList = null;
    target.invitationSettingsContainer = null;
    target.inviteeCountView = null;
    target.inviteeLimitView = null;
    target.contactsContainer = null;
    target.ageContainer = null;
    target.limitContainer = null;
    target.ageFromSpinner = null;
    target.ageToSpinner = null;
    target.genderSpinner = null;
    target.groupSpinner = null;
    target.restrictAgeCheckbox = null;
    target.limitParticipantsCheckbox = null;
  }
}
