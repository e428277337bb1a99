/*
 * Binds AboutActivity's two license text views from the given source by resource id, and reset
 * nulls both fields again. Each lookup uses findRequiredView, so inject only works once the layout
 * holding both ids is in place.
 */
package app.zenrovia;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AboutActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.AboutActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_gmaps_license, "field 'mapsLicense'");
    target.mapsLicense = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_crouton_license, "field 'croutonLicense'");
    target.croutonLicense = (TextView) view;
  }

  public static void reset(app.zenrovia.AboutActivity target) {
    target.mapsLicense = null;
    target.croutonLicense = null;
  }
}
