/*
 * Looks up the map, location-name field and search button in the source by id and stores them in
 * WhereFragment's fields; findRequiredView uses the quoted field name to report a view that is
 * absent.
 */
package app.zenrovia.eventwizard;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import app.zenrovia.R;

import butterknife.ButterKnife;

import com.google.android.gms.maps.MapView;

public class WhereFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WhereFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.map, "field 'mapView'");
    target.mapView = (MapView) view;
    view = finder.findRequiredView(source, R.id.text_location_name, "field 'locationNameText'");
    target.locationNameText = (EditText) view;
    view = finder.findRequiredView(source, R.id.button_search, "field 'searchButton'");
    target.searchButton = (ImageButton) view;
  }

  /**
   * Drops all three view references that inject assigned.
   */
  public static void reset(WhereFragment target) {
    target.mapView = null;
    target.locationNameText = null;
    target.searchButton = null;
  }
}
