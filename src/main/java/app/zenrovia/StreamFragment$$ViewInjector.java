/*
 * Binds the views of StreamFragment's inflated layout to its annotated fields and clears them
 * again. inject looks up each id through the Butter Knife finder, casts the view to the field's
 * declared type and assigns it; reset sets the same fields back to null. StreamFragment reaches
 * inject through ButterKnife.inject in onCreateView, after inflating its layout.
 */
package app.zenrovia;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.lucasr.twowayview.TwoWayView;

// Generated code from Butter Knife. Do not modify!
public class StreamFragment$$ViewInjector {
  /**
   * findRequiredView throws when an id is absent from source, naming the field in its message, so
   * every one of these views must exist in the layout; a view of another class fails at the cast
   * with ClassCastException. Each assignment is independent, so the order of lookups does not
   * matter.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.StreamFragment target, Object source) {
    View view;
    // The five horizontal lists: four distance bands first, then phone contacts.
    view = finder.findRequiredView(source, R.id.list_events_walking_distance, "field 'listViewWalkingDistance'");
    target.listViewWalkingDistance = (TwoWayView) view;
    view = finder.findRequiredView(source, R.id.list_events_nearby, "field 'listViewNearby'");
    target.listViewNearby = (TwoWayView) view;
    view = finder.findRequiredView(source, R.id.list_events_far_away, "field 'listViewFarAway'");
    target.listViewFarAway = (TwoWayView) view;
    view = finder.findRequiredView(source, R.id.list_events_far_far_away, "field 'listViewFarFarAway'");
    target.listViewFarFarAway = (TwoWayView) view;
    view = finder.findRequiredView(source, R.id.list_phonebook_contacts, "field 'listViewPhoneContacts'");
    target.listViewPhoneContacts = (TwoWayView) view;
    // Header texts for the same five lists, followed by the four separators, which are TextViews
    // as well.
    view = finder.findRequiredView(source, R.id.text_walking_distance, "field 'textWalkingDistance'");
    target.textWalkingDistance = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_nearby, "field 'textNearby'");
    target.textNearby = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_far_away, "field 'textFarAway'");
    target.textFarAway = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_far_far_away, "field 'textFarFarAway'");
    target.textFarFarAway = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_phone_contacts, "field 'textPhoneContacts'");
    target.textPhoneContacts = (TextView) view;
    view = finder.findRequiredView(source, R.id.separator1, "field 'separator1'");
    target.separator1 = (TextView) view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'separator2'");
    target.separator2 = (TextView) view;
    view = finder.findRequiredView(source, R.id.separator3, "field 'separator3'");
    target.separator3 = (TextView) view;
    view = finder.findRequiredView(source, R.id.separator4, "field 'separator4'");
    target.separator4 = (TextView) view;
    // Filter bar container and three of its buttons; the where button has no field and is found by
    // StreamFragment through this container.
    view = finder.findRequiredView(source, R.id.container_filter_bar, "field 'filterBarContainer'");
    target.filterBarContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_events, "field 'hintNoEventsText'");
    target.hintNoEventsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.button_when, "field 'filterWhenButton'");
    target.filterWhenButton = (Button) view;
    view = finder.findRequiredView(source, R.id.button_who, "field 'filterWhoButton'");
    target.filterWhoButton = (Button) view;
    view = finder.findRequiredView(source, R.id.button_what, "field 'filterWhatButton'");
    target.filterWhatButton = (Button) view;
    // Map host, pull-to-refresh wrapper and shake icon.
    view = finder.findRequiredView(source, R.id.container_mapview, "field 'mapContainer'");
    target.mapContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.swipe_container, "field 'swipeLayout'");
    target.swipeLayout = (SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.shake_icon, "field 'shakeIcon'");
    target.shakeIcon = (ImageView) view;
  }

  /**
   * Nulls all 22 view fields, the same set inject fills, so the fragment keeps no references into
   * a discarded view hierarchy; any use of these fields before the next inject throws
   * NullPointerException.
   */
  public static void reset(app.zenrovia.StreamFragment target) {
    target.listViewWalkingDistance = null;
    target.listViewNearby = null;
    target.listViewFarAway = null;
    target.listViewFarFarAway = null;
    target.listViewPhoneContacts = null;
    target.textWalkingDistance = null;
    target.textNearby = null;
    target.textFarAway = null;
    target.textFarFarAway = null;
    target.textPhoneContacts = null;
    target.separator1 = null;
    target.separator2 = null;
    target.separator3 = null;
    target.separator4 = null;
    target.filterBarContainer = null;
    target.hintNoEventsText = null;
    target.filterWhenButton = null;
    target.filterWhoButton = null;
    target.filterWhatButton = null;
    target.mapContainer = null;
    target.swipeLayout = null;
    target.shakeIcon = null;
  }
}
