/*
 * Butter Knife binding for DatePickerDialogFragment: inject finds the required calendar picker
 * view in the source and casts it into the target's field. reset sets that field back to null.
 */
package app.zenrovia;

import android.view.View;

import butterknife.ButterKnife;

public class DatePickerDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.DatePickerDialogFragment target, Object source) {
    View view;
    // The lookup is required, so a layout without this id fails at injection and the error uses
    // the quoted field description.
    view = finder.findRequiredView(source, app.zenrovia.R.id.calendar_picker, "field 'calendarPickerView'");
    target.calendarPickerView = (com.squareup.timessquare.CalendarPickerView) view;
  }

  public static void reset(app.zenrovia.DatePickerDialogFragment target) {
    target.calendarPickerView = null;
  }
}
