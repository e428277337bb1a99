/*
 * Binds each view field of UserActivity to the view with the matching id and later clears those
 * fields again. inject looks up each id through the Finder in the given source, casts the view to
 * the field's declared type and stores it on the target. reset sets the same fields back to null.
 * UserActivity.onCreate triggers the binding through ButterKnife.inject(this) right after
 * setContentView, which is the point at which these lookups can succeed. The two methods must name
 * the same fields, or reset leaves a view referenced.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class UserActivity$$ViewInjector {
  /**
   * Here source is the object the finder searches, which is the activity itself. Each lookup is
   * required, so an id missing from the layout fails at that lookup, and the quoted text names the
   * field in the error. The value is not stored as null. Each cast is checked only at run time, so
   * a layout view of another class throws ClassCastException at its assignment.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.UserActivity target, Object source) {
    View view;
    // The one local view is reused for every lookup, and its value matters only until the next
    // line stores it.
    view = finder.findRequiredView(source, R.id.text_username, "field 'userNameTextView'");
    target.userNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.logo_back, "field 'logoBackImageView'");
    target.logoBackImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.image_user_icon, "field 'userIconView'");
    target.userIconView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.action_invite_to_group, "field 'inviteToGroupImageView'");
    target.inviteToGroupImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.action_report_for_event, "field 'reportForEventImageView'");
    target.reportForEventImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.shake_icon, "field 'shakeIcon'");
    target.shakeIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.text_age, "field 'ageTextView'");
    target.ageTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_gender, "field 'genderTextView'");
    target.genderTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.last_seen_in, "field 'lastSeenIn'");
    target.lastSeenIn = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_last_seen, "field 'lastSeenTextView'");
    target.lastSeenTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.sports_section, "field 'sportsSectionTextView'");
    target.sportsSectionTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.social_section, "field 'socialSectionTextView'");
    target.socialSectionTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.container_groups, "field 'groupsContainer'");
    // The three containers are cast to ViewGroup because UserActivity only animates them and
    // toggles their visibility.
    target.groupsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.container_public_groups, "field 'publicGroupsContainer'");
    target.publicGroupsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.container_achievements, "field 'achievementsContainer'");
    target.achievementsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_groups, "field 'noGroupsHint'");
    target.noGroupsHint = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_public_groups, "field 'noPublicGroupsHint'");
    target.noPublicGroupsHint = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_group_memberships, "field 'groupsListView'");
    // The list views are cast to ListView because UserActivity gives them adapters and resizes
    // them.
    target.groupsListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.list_public_group_memberships, "field 'publicGroupsListView'");
    target.publicGroupsListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.groups_in_common, "field 'groupsInCommonTextView'");
    target.groupsInCommonTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.public_group, "field 'groupsPublicTextView'");
    target.groupsPublicTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_achievements, "field 'achievementsListView'");
    target.achievementsListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.list_achievements_social, "field 'achievementsSocialListView'");
    target.achievementsSocialListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.text_reliability, "field 'reliabilityText'");
    target.reliabilityText = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_zenrovia_status, "field 'zenroviaStatusText'");
    target.zenroviaStatusText = (TextView) view;
  }

  /**
   * Nulls every field that inject assigned, so the target stops holding the views. A field added
   * to inject but not here keeps its view reachable after reset.
   */
  public static void reset(app.zenrovia.UserActivity target) {
    target.userNameTextView = null;
    target.logoBackImageView = null;
    target.userIconView = null;
    target.inviteToGroupImageView = null;
    target.reportForEventImageView = null;
    target.shakeIcon = null;
    target.ageTextView = null;
    target.genderTextView = null;
    target.lastSeenIn = null;
    target.lastSeenTextView = null;
    target.sportsSectionTextView = null;
    target.socialSectionTextView = null;
    target.groupsContainer = null;
    target.publicGroupsContainer = null;
    target.achievementsContainer = null;
    target.noGroupsHint = null;
    target.noPublicGroupsHint = null;
    target.groupsListView = null;
    target.publicGroupsListView = null;
    target.groupsInCommonTextView = null;
    target.groupsPublicTextView = null;
    target.achievementsListView = null;
    target.achievementsSocialListView = null;
    target.reliabilityText = null;
    target.zenroviaStatusText = null;
  }
}
