/*
 * Binds the five widgets of the invite screen to their fields on an InviteUserActivity, and clears
 * them again. inject looks up each view by id in the given source and casts it to the field's
 * declared type. reset nulls the same fields so the views can be released.
 */
package app.zenrovia;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class InviteUserActivity$$ViewInjector {
  /**
   * The quoted description names the field in the error ButterKnife raises when a required id is
   * absent from the source.
   */
  public static void inject(ButterKnife.Finder finder, app.zenrovia.InviteUserActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_hint, "field 'hintText'");
    target.hintText = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_email_address, "field 'emailText'");
    target.emailText = (EditText) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.button_share, "field 'shareButton'");
    target.shareButton = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.button_action, "field 'actionButton'");
    target.actionButton = (ImageButton) view;
  }

  public static void reset(app.zenrovia.InviteUserActivity target) {
    target.hintText = null;
    target.emailText = null;
    target.progressBar = null;
    target.shareButton = null;
    target.actionButton = null;
  }
}
