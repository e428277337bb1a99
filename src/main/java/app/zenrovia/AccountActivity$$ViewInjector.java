/*
 * Binds AccountActivity's register button by resource id once the layout is set, and reset nulls
 * the field again; findRequiredView fails if the id is absent.
 */
package app.zenrovia;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

public class AccountActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.AccountActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_register, "field 'registerButton'");
    target.registerButton = (Button) view;
  }

  public static void reset(app.zenrovia.AccountActivity target) {
    target.registerButton = null;
  }
}
