/*
 * Binds the eight view fields of MyUserActivity to views looked up by layout id in a source, and
 * clears them again. inject must run before the activity reads any of those fields, and reset
 * returns them all to null. Each lookup passes the finder a label naming the field it fills,
 * beside the id.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MyUserActivity$$ViewInjector {
  /**
   * Each found view is cast straight to the field's declared type, so a view with the right id but
   * another class fails here with ClassCastException rather than later in the activity.
   */
  public static void inject(ButterKnife.Finder finder, final MyUserActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_username, "field 'userNameTextView'");
    target.userNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.image_user_icon, "field 'userIconView'");
    target.userIconView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.text_age, "field 'ageTextView'");
    target.ageTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_gender, "field 'genderTextView'");
    target.genderTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.container_achievements, "field 'achievementsContainer'");
    target.achievementsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.list_achievements, "field 'achievementsListView'");
    target.achievementsListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.text_zenrovia_status, "field 'zenroviaStatusText'");
    target.zenroviaStatusText = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_reliability, "field 'reliabilityText'");
    target.reliabilityText = (TextView) view;
  }

  /**
   * Nulls exactly the fields inject sets, so the activity holds no view references until inject
   * runs again.
   */
  public static void reset(MyUserActivity target) {
    target.userNameTextView = null;
    target.userIconView = null;
    target.ageTextView = null;
    target.genderTextView = null;
    target.achievementsContainer = null;
    target.achievementsListView = null;
    target.zenroviaStatusText = null;
    target.reliabilityText = null;
  }
}
