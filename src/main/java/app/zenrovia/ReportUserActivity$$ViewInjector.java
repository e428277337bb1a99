/*
 * Fills the three view fields of ReportUserActivity by looking up their ids through the given
 * finder, and clears those fields again on reset.
 */
package app.zenrovia;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ReportUserActivity$$ViewInjector {

    /**
     * Each lookup is required, so a layout without one of these ids fails here instead of leaving
     * a field null. The quoted field name is passed along for that failure message.
     */
    public static void inject(ButterKnife.Finder finder, final ReportUserActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_shared_events, "field 'sharedEventList'");
        target.sharedEventList = (ListView) view;

        view = finder.findRequiredView(source, R.id.text_report_user_for_event, "field 'message'");
        target.message = (TextView) view;

        view = finder.findRequiredView(source, R.id.button_report, "field 'reportButton'");
        target.reportButton = (Button) view;
    }

    /**
     * Nulls every view reference so the target no longer holds the views of its old layout.
     */
    public static void reset(ReportUserActivity target) {
        target.sharedEventList = null;
        target.message = null;
        target.reportButton = null;
    }

}
