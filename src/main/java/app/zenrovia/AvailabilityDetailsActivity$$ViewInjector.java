/*
 * Binds three views of an AvailabilityDetailsActivity layout to its fields: inject looks up each
 * id through the Finder and casts it to the field's type, and reset sets those same fields back to
 * null so the activity stops holding the views.
 */
package app.zenrovia;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AvailabilityDetailsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, app.zenrovia.AvailabilityDetailsActivity target, Object source) {
    View view;
    // Each cast below must match the view class used for that id in the layout, or inject fails
    // with a ClassCastException.
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.text_distance, "field 'textDistance'");
    target.textDistance = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_availability_for_user, "field 'listViewAvailability'");
    target.listViewAvailability = (ListView) view;
  }

  public static void reset(app.zenrovia.AvailabilityDetailsActivity target) {
    target.viewPager = null;
    target.textDistance = null;
    target.listViewAvailability = null;
  }
}
