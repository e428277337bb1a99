/*
 * Binds the profile settings screen's sixteen view fields. inject looks up each view by resource
 * id in the given source and casts it to the field's declared type. reset sets the same sixteen
 * fields back to null. inject has to run after the layout is in place so that every id can be
 * found. The methods share no state beyond the target's fields.
 */
package app.zenrovia;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import app.zenrovia.view.VisibilitySpinner;

import butterknife.ButterKnife;

public class ProfileSettingsActivity$$ViewInjector {
  /**
   * Each lookup is made through findRequiredView with a description of the field. If an id is
   * missing, the lookup fails there and later fields stay unassigned. Each cast must match the
   * widget in the layout. The five visibility spinners must be VisibilitySpinner instances, not
   * plain spinners.
   */
  public static void inject(ButterKnife.Finder finder, ProfileSettingsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.spinner_visibility_age, "field 'ageVisibilitySpinner'");
    target.ageVisibilitySpinner = (VisibilitySpinner) view;
    view = finder.findRequiredView(source, R.id.spinner_visibility_avatar, "field 'avatarVisibilitySpinner'");
    target.avatarVisibilitySpinner = (VisibilitySpinner) view;
    view = finder.findRequiredView(source, R.id.spinner_visibility_full_name, "field 'fullNameVisibilitySpinner'");
    target.fullNameVisibilitySpinner = (VisibilitySpinner) view;
    view = finder.findRequiredView(source, R.id.spinner_visibility_gender, "field 'genderVisibilitySpinner'");
    target.genderVisibilitySpinner = (VisibilitySpinner) view;
    view = finder.findRequiredView(source, R.id.spinner_visibility_location, "field 'locationVisibilitySpinner'");
    target.locationVisibilitySpinner = (VisibilitySpinner) view;
    // The table and progress bar assigned here are the pair the activity toggles between while
    // visibility settings load or a save runs.
    view = finder.findRequiredView(source, R.id.container_visibilities, "field 'visibilitiesTable'");
    target.visibilitiesTable = (TableLayout) view;
    view = finder.findRequiredView(source, R.id.progress_visibilities, "field 'visibilitiesProgress'");
    target.visibilitiesProgress = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.text_username, "field 'usernameText'");
    target.usernameText = (EditText) view;
    view = finder.findRequiredView(source, R.id.image_user_icon, "field 'userAvatarView'");
    target.userAvatarView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.button_birthday, "field 'birthdayButton'");
    target.birthdayButton = (Button) view;
    view = finder.findRequiredView(source, R.id.spinner_gender, "field 'genderSpinner'");
    target.genderSpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.button_save, "field 'saveButton'");
    target.saveButton = (Button) view;
    view = finder.findRequiredView(source, R.id.text_new_email, "field 'newEMailText'");
    target.newEMailText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_new_password, "field 'newPasswordText'");
    target.newPasswordText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_new_password_confirm, "field 'passwordConfirmText'");
    target.passwordConfirmText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_current_password, "field 'currentPasswordText'");
    target.currentPasswordText = (EditText) view;
  }

  /**
   * Clears exactly the fields inject assigns, so the target no longer holds the views. Any field
   * added to inject needs a matching line here.
   */
  public static void reset(ProfileSettingsActivity target) {
    target.ageVisibilitySpinner = null;
    target.avatarVisibilitySpinner = null;
    target.fullNameVisibilitySpinner = null;
    target.genderVisibilitySpinner = null;
    target.locationVisibilitySpinner = null;
    target.visibilitiesTable = null;
    target.visibilitiesProgress = null;
    target.usernameText = null;
    target.userAvatarView = null;
    target.birthdayButton = null;
    target.genderSpinner = null;
    target.saveButton = null;
    target.newEMailText = null;
    target.newPasswordText = null;
    target.passwordConfirmText = null;
    target.currentPasswordText = null;
  }
}
