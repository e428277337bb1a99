/*
 * Binds the activity's viewPager field to the R.id.viewpager view when inject runs, and reset sets
 * that field back to null.
 */
package app.zenrovia;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

public class EventDetailsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, EventDetailsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
  }

  public static void reset(EventDetailsActivity target) {
    target.viewPager = null;
  }
}
