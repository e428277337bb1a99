/*
 * Binds the seven views of the date-range filter screen to the activity's fields and clears them
 * again. Each lookup goes through findRequiredView, which reports the quoted field name when the
 * id is absent, and is cast to the field's declared widget type.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FilterWhenActivity$$ViewInjector {
   /**
    * A missing id stops inject at that lookup, leaving the later fields unset.
    */
   public static void inject(ButterKnife.Finder finder, final app.zenrovia.FilterWhenActivity target, Object source) {
      View view;
      view = finder.findRequiredView(source, R.id.button_from_date, "field \'dateFromButton\'");
      target.dateFromButton = (Button) view;
      view = finder.findRequiredView(source, R.id.button_from_time, "field \'timeFromButton\'");
      target.timeFromButton = (Button) view;
      view = finder.findRequiredView(source, R.id.button_to_date, "field \'dateToButton\'");
      target.dateToButton = (Button) view;
      view = finder.findRequiredView(source, R.id.button_to_time, "field \'timeToButton\'");
      target.timeToButton = (Button) view;
      view = finder.findRequiredView(source, R.id.switch_show_now, "field \'showNowSwitch\'");
      // Throws ClassCastException unless the view with this id is a Switch.
      target.showNowSwitch = (Switch) view;
      view = finder.findRequiredView(source, R.id.text_hint, "field \'hintText\'");
      target.hintText = (TextView) view;
      view = finder.findRequiredView(source, R.id.container_settings, "field \'settingsContainer\'");
      target.settingsContainer = (ViewGroup) view;
   }

   /**
    * Nulls the same seven fields that inject assigns.
    */
   public static void reset(app.zenrovia.FilterWhenActivity target) {
      target.dateFromButton = null;
      target.timeFromButton = null;
      target.dateToButton = null;
      target.timeToButton = null;
      target.showNowSwitch = null;
      target.hintText = null;
      target.settingsContainer = null;
   }
}
