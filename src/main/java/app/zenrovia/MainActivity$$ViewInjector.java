/*
 * Looks up the tab indicator and view pager by id in the given source and casts them into
 * MainActivity's fields, with findRequiredView rejecting a missing view. reset nulls both fields
 * so the activity stops holding the views.
 */
package app.zenrovia;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.viewpagerindicator.TabPageIndicator;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_viewpager, "field 'tabIndicator'");
    target.tabIndicator = (TabPageIndicator) view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
  }

  public static void reset(MainActivity target) {
    target.tabIndicator = null;
    target.viewPager = null;
  }
}
