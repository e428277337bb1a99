/*
 * Click listener that captures a Context and a GroupRecord and, whenever the view is clicked,
 * calls the static NotificationAdapter._lambda$bindView$239 with both and the clicked View.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.GroupDatabase.GroupRecord;

final class NotificationAdapter$$Lambda$46 implements OnClickListener {
    private final Context arg$1;
    /**
     * Both fields are final, so the same Context and GroupRecord object are forwarded on every
     * click.
     */
    private final GroupRecord arg$2;

    private NotificationAdapter$$Lambda$46(Context context, GroupRecord groupRecord) {
        this.arg$1 = context;
        this.arg$2 = groupRecord;
    }

    /**
     * This private builder creates the same listener as the public lambdaFactory$ but is reachable
     * only from inside this class.
     */
    private static OnClickListener get$Lambda(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$46(context, groupRecord);
    }

    public static OnClickListener lambdaFactory$(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$46(context, groupRecord);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$239(this.arg$1, this.arg$2, view);
    }
}
