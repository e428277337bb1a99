package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Binds the views of fragment_event_details that EventDetailsFragment marks with InjectView.
 */
public class EventDetailsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EventDetailsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_when, "field 'whenTextView'");
    target.whenTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_where, "field 'whereTextView'");
    target.whereTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_category, "field 'categoryTextView'");
    target.categoryTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_hint, "field 'noParticipantsHintView'");
    target.noParticipantsHintView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_event_description, "field 'eventDescriptionTextView'");
    target.eventDescriptionTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.image_organiser_icon, "field 'organiserImageView'");
    target.organiserImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.container_organiser, "field 'organiserItemContainer'");
    target.organiserItemContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.text_organiser_name, "field 'organiserTextView'");
    target.organiserTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_hint_request_pending, "field 'hintRequestPending'");
    target.hintRequestPending = (TextView) view;
    view = finder.findRequiredView(source, R.id.image_event, "field 'eventImageView'");
    target.eventImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.list_participants, "field 'participantsListView'");
    target.participantsListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.button_join_event_onDetail, "field 'joinEvent'");
    target.joinEvent = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.shadowbutton, "field 'shadowButton'");
    target.shadowButton = (TextView) view;
  }

  public static void reset(EventDetailsFragment target) {
    target.whenTextView = null;
    target.whereTextView = null;
    target.categoryTextView = null;
    target.noParticipantsHintView = null;
    target.eventDescriptionTextView = null;
    target.organiserImageView = null;
    target.organiserItemContainer = null;
    target.organiserTextView = null;
    target.hintRequestPending = null;
    target.eventImageView = null;
    target.participantsListView = null;
    target.joinEvent = null;
    target.shadowButton = null;
  }
}
