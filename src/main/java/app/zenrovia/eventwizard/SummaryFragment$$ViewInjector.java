/*
 * Binds SummaryFragment's nine view fields to the views of an inflated layout and clears them
 * again. inject looks up each id in source through the finder and casts the result to the field's
 * type. reset sets the same nine fields to null, so the two methods must list the same fields.
 */
package app.zenrovia.eventwizard;

import android.view.View;

import app.zenrovia.R;

import butterknife.ButterKnife;

public class SummaryFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.eventwizard.SummaryFragment target, Object source) {
    View view;
    // Each lookup is required, and the quoted text names the field, so a failure to find the id
    // points at that field; a view of another class than the field's type fails at the cast.
    view = finder.findRequiredView(source, R.id.text_when, "field 'whenView'");
    target.whenView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_where, "field 'whereView'");
    target.whereView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_what, "field 'whatView'");
    target.whatView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_who, "field 'whoView'");
    target.whoView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_title, "field 'titleView'");
    target.titleView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_description, "field 'descriptionView'");
    target.descriptionView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.container_competitive, "field 'competitivenessContainer'");
    target.competitivenessContainer = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.checkbox_competitive, "field 'competitiveCheckbox'");
    target.competitiveCheckbox = (android.widget.CheckBox) view;
    view = finder.findRequiredView(source, R.id.image_event, "field 'eventImageView'");
    target.eventImageView = (android.widget.ImageView) view;
  }

  public static void reset(app.zenrovia.eventwizard.SummaryFragment target) {
    // Nulling the fields lets the fragment drop its hold on views whose layout is gone.
    target.whenView = null;
    target.whereView = null;
    target.whatView = null;
    target.whoView = null;
    target.titleView = null;
    target.descriptionView = null;
    target.competitivenessContainer = null;
    target.competitiveCheckbox = null;
    target.eventImageView = null;
  }
}
