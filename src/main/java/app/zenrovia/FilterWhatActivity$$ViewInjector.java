/*
 * Binds the four views of the category filter screen to the activity's fields and clears them
 * again. inject looks up each view by id through the finder, whose findRequiredView reports the
 * quoted field name when the id is missing, then casts the view to the field's type; reset nulls
 * the same fields.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FilterWhatActivity$$ViewInjector {
   public static void inject(ButterKnife.Finder finder, final app.zenrovia.FilterWhatActivity target, Object source) {
      View view;
      view = finder.findRequiredView(source, R.id.button_select_all, "field \'selectAllButton\'");
      target.selectAllButton = (Button) view;
      view = finder.findRequiredView(source, R.id.button_deselect_all, "field \'deselectAllButton\'");
      target.deselectAllButton = (Button) view;
      view = finder.findRequiredView(source, R.id.list_categories, "field 'categoriesListView'");
      target.categoriesListView = (StickyListHeadersListView) view;
      view = finder.findRequiredView(source, R.id.container_settings, "field 'settingsContainer'");
      target.settingsContainer = (ViewGroup) view;
   }

   /**
    * Must null exactly the fields that inject assigns.
    */
   public static void reset(app.zenrovia.FilterWhatActivity target) {
      target.selectAllButton = null;
      target.deselectAllButton = null;
      target.categoriesListView = null;
      target.settingsContainer = null;
   }
}
