/*
 * Binds each view field of AvailabiltyActivity from the layout by resource id, casting it to the
 * field's declared widget type, and clears those fields again on reset. inject must run after the
 * activity's content view is set, because the finder looks the ids up in the given source; reset
 * drops the references so the released views can be collected.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AvailabiltyActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.AvailabiltyActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source, and puts the quoted field
    // description in that failure message, so a layout missing any of these seven ids stops
    // injection at that view.
    view = finder.findRequiredView(source, R.id.switch_availability, "field 'availabilitySwitch'");
    target.availabilitySwitch = (Switch) view;
    view = finder.findRequiredView(source, R.id.button_my_interests, "field 'myInterestsButton'");
    target.myInterestsButton = (Button) view;
    view = finder.findRequiredView(source, R.id.list_interest_categories, "field 'interestList'");
    target.interestList = (StickyListHeadersListView) view;
    view = finder.findRequiredView(source, R.id.text_username2, "field 'usernameText'");
    target.usernameText = (TextView) view;
    view = finder.findRequiredView(source, R.id.container_interests, "field 'interestsContainer'");
    target.interestsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.image_profile, "field 'profileView'");
    target.profileView = (ImageView) view;
  }

  public static void reset(app.zenrovia.AvailabiltyActivity target) {
    target.availabilitySwitch = null;
    target.myInterestsButton = null;
    target.interestList = null;
    target.usernameText = null;
    target.interestsContainer = null;
    target.progressBar = null;
    target.profileView = null;
  }
}
