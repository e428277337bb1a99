/*
 * Binds the five views InvitePhoneContactActivity uses from a layout source into its
 * package-private fields, and nulls them again in reset.
 */
package app.zenrovia;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Automatically generated class. Don't modify, or you'll be sorry.
 *
 * @see ButterKnife
 */
public class InvitePhoneContactActivity$$ViewInjector {
    /**
     * Each id is looked up in source with findRequiredView, which ButterKnife makes fail, naming
     * the quoted field, when the view is absent. The result is then cast to the field's widget
     * type, so a layout view of another type throws ClassCastException.
     */
    public static void inject(ButterKnife.Finder finder, final app.zenrovia.InvitePhoneContactActivity target, Object source) {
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

    /**
     * After this runs, the activity's mode methods would dereference null until inject runs again.
     */
    public static void reset(app.zenrovia.InvitePhoneContactActivity target) {
        target.hintText = null;
        target.emailText = null;
        target.progressBar = null;
        target.shareButton = null;
        target.actionButton = null;
    }
}
