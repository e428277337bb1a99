/*
 * Binds five views of FilterWhereActivity's layout to its fields by resource id, and clears them
 * again; inject must run before the activity reads any of those fields.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import butterknife.ButterKnife;

public class FilterWhereActivity$$ViewInjector {
  /**
   * findRequiredView's last argument names the field for the error raised when the id is missing;
   * each cast then fixes the widget type, so another widget under that id fails at the cast.
   */
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.FilterWhereActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.switch_custom_location, "field 'useCustomLocationSwitch'");
    target.useCustomLocationSwitch = (Switch) view;
    view = finder.findRequiredView(source, R.id.text_location_name, "field 'locationNameText'");
    target.locationNameText = (EditText) view;
    view = finder.findRequiredView(source, R.id.button_search, "field 'searchButton'");
    target.searchButton = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.container_search, "field 'searchContainer'");
    target.searchContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.spinner_radius, "field 'radiusSpinner'");
    target.radiusSpinner = (Spinner) view;
  }

  /**
   * Nulls the same five fields so the activity keeps no view references.
   */
  public static void reset(app.zenrovia.FilterWhereActivity target) {
    target.useCustomLocationSwitch = null;
    target.locationNameText = null;
    target.searchButton = null;
    target.searchContainer = null;
    target.radiusSpinner = null;
  }
}
