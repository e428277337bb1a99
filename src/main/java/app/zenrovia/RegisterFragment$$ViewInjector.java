/*
 * Binds the twelve views of a RegisterFragment layout to that fragment's fields and clears them
 * again. inject resolves each id through the finder and casts the view to the field's type. reset
 * sets the same fields back to null, so the fragment keeps no references to views that have been
 * discarded.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.ButterKnife;

public class RegisterFragment$$ViewInjector {
  /**
   * Each lookup passes a label naming the target field, so a missing id gives a message that
   * points at that field. findRequiredView fails rather than returning null, so once inject
   * returns every field is set. A view whose class doesn't match its field fails at the cast.
   */
  public static void inject(ButterKnife.Finder finder, final RegisterFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.form_container, "field 'inputContainer'");
    target.inputContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.text_email, "field 'emailText'");
    target.emailText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_first_name, "field 'firstNameText'");
    target.firstNameText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_last_name, "field 'lastNameText'");
    target.lastNameText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_password, "field 'passwordText'");
    target.passwordText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_password_confirm, "field 'passwordConfirmText'");
    target.passwordConfirmText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_network_code, "field 'networkCodeText'");
    target.networkCodeText = (EditText) view;
    view = finder.findRequiredView(source, R.id.button_register, "field 'registerButton'");
    target.registerButton = (Button) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.button_birthday, "field 'birthdayButton'");
    target.birthdayButton = (Button) view;
    view = finder.findRequiredView(source, R.id.image_user_icon, "field 'userIconView'");
    target.userIconView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.spinner_gender, "field 'genderSpinner'");
    target.genderSpinner = (Spinner) view;
  }

  /**
   * Must clear the same fields that inject sets; a field left out here would keep its view alive
   * after the layout is gone.
   */
  public static void reset(RegisterFragment target) {
    target.inputContainer = null;
    target.emailText = null;
    target.firstNameText = null;
    target.lastNameText = null;
    target.passwordText = null;
    target.passwordConfirmText = null;
    target.networkCodeText = null;
    target.registerButton = null;
    target.progressBar = null;
    target.birthdayButton = null;
    target.userIconView = null;
    target.genderSpinner = null;
  }
}
