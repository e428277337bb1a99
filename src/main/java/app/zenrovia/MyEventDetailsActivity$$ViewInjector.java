/*
 * Binds the required view with id viewpager to the activity's viewPager field when inject is
 * called, and sets that field back to null in reset.
 */
package app.zenrovia;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

public class MyEventDetailsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.MyEventDetailsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
  }

  public static void reset(app.zenrovia.MyEventDetailsActivity target) {
    target.viewPager = null;
  }
}
