/*
 * Binds WhenFragment's four buttons and all-day checkbox to the views of an inflated layout and
 * clears them again. inject finds each required id in source and casts it to the field's type, and
 * reset nulls the same five fields.
 */
package app.zenrovia.eventwizard;

import android.view.View;

import app.zenrovia.R;

import butterknife.ButterKnife;

public class WhenFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.eventwizard.WhenFragment target, Object source) {
    View view;
    // The quoted text names the field, so a missing id is reported against that field.
    view = finder.findRequiredView(source, R.id.button_from_date, "field 'dateFromButton'");
    target.dateFromButton = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.button_from_time, "field 'timeFromButton'");
    target.timeFromButton = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.button_to_date, "field 'dateToButton'");
    target.dateToButton = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.button_to_time, "field 'timeToButton'");
    target.timeToButton = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.checkbox_all_day, "field 'allDayCheckBox'");
    target.allDayCheckBox = (android.widget.CheckBox) view;
  }

  public static void reset(app.zenrovia.eventwizard.WhenFragment target) {
    target.dateFromButton = null;
    target.timeFromButton = null;
    target.dateToButton = null;
    target.timeToButton = null;
    target.allDayCheckBox = null;
  }
}
