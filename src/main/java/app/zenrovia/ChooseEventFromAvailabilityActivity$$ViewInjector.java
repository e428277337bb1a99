/*
 * Binds the activity's single list field to the view with id list during inject, failing if that
 * id is missing, and sets it back to null on reset.
 */
package app.zenrovia;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class ChooseEventFromAvailabilityActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.ChooseEventFromAvailabilityActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'listView'");
    target.listView = (ListView) view;
  }

  public static void reset(app.zenrovia.ChooseEventFromAvailabilityActivity target) {
    target.listView = null;
  }
}
