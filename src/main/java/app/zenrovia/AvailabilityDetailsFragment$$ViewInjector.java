/*
 * Binds the views of the event details layout to the fields of AvailabilityDetailsFragment, and
 * clears those fields again. The fragment's onCreateView calls ButterKnife.inject with the
 * inflated root as source, and that call runs inject. reset sets the same fields back to null, so
 * the two methods must always list the same fields.
 */
package app.zenrovia;

import android.view.View;

import butterknife.ButterKnife;

public class AvailabilityDetailsFragment$$ViewInjector {
  /**
   * Looks up each field by its layout id in source through the finder, then casts it to the
   * field's declared type. findRequiredView throws when an id is missing and names the field from
   * the description string. A view of another class fails at the cast, so any layout change must
   * keep every id and its widget type.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.AvailabilityDetailsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_organiser_name, "field 'organiserTextView'");
    target.organiserTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_when, "field 'whenTextView'");
    target.whenTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_where, "field 'whereTextView'");
    target.whereTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_category, "field 'categoryTextView'");
    target.categoryTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_hint, "field 'noParticipantsHintView'");
    target.noParticipantsHintView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_event_description, "field 'eventDescriptionTextView'");
    target.eventDescriptionTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.image_organiser_icon, "field 'organiserImageView'");
    target.organiserImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.container_organiser, "field 'organiserItemContainer'");
    target.organiserItemContainer = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.text_hint_request_pending, "field 'hintRequestPending'");
    target.hintRequestPending = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.image_event, "field 'eventImageView'");
    target.eventImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.list_participants, "field 'participantsListView'");
    target.participantsListView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.button_join_event_onDetail, "field 'joinEvent'");
    target.joinEvent = (android.widget.ImageButton) view;
    view = finder.findRequiredView(source, R.id.shadowbutton, "field 'shadowButton'");
    target.shadowButton = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.expanded_image, "field 'expandedImageView'");
    target.expandedImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.relative_container, "field 'container'");
    target.container = (android.widget.RelativeLayout) view;
  }

  /**
   * Nulls each of the fifteen fields bound by inject, in the same order, so the fragment no longer
   * refers to the injected views.
   */
  public static void reset(app.zenrovia.AvailabilityDetailsFragment target) {
    target.organiserTextView = null;
    target.whenTextView = null;
    target.whereTextView = null;
    target.categoryTextView = null;
    target.noParticipantsHintView = null;
    target.eventDescriptionTextView = null;
    target.organiserImageView = null;
    target.organiserItemContainer = null;
    target.hintRequestPending = null;
    target.eventImageView = null;
    target.participantsListView = null;
    target.joinEvent = null;
    target.shadowButton = null;
    target.expandedImageView = null;
    target.container = null;
  }
}
