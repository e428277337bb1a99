/*
 * Binds the six views of the login screen into a LoginFragment's fields, and clears them again.
 * inject looks up each view by id through the ButterKnife finder and casts it to the field's type.
 * reset sets the same six fields to null, so the fragment holds no view references after teardown.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

public class LoginFragment$$ViewInjector {
  /**
   * The description string is passed to findRequiredView for its error when the id is absent. A
   * view of the wrong type fails at the cast with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.LoginFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.form_container, "field 'inputContainer'");
    target.inputContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.text_email, "field 'emailText'");
    target.emailText = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_password, "field 'passwordText'");
    target.passwordText = (EditText) view;
    view = finder.findRequiredView(source, R.id.button_login, "field 'loginButton'");
    target.loginButton = (Button) view;
    view = finder.findRequiredView(source, R.id.button_forgot_password, "field 'resetPasswordButton'");
    target.resetPasswordButton = (Button) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
  }

  /**
   * Clears exactly the fields that inject assigns. It is meant for when the fragment's view goes
   * away.
   */
  public static void reset(app.zenrovia.LoginFragment target) {
    target.inputContainer = null;
    target.emailText = null;
    target.passwordText = null;
    target.loginButton = null;
    target.resetPasswordButton = null;
    target.progressBar = null;
  }
}
