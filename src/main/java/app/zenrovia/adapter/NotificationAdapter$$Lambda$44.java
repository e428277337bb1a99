/*
 * Click listener that captures a Context and a GroupRecord and, on each click, hands both plus the
 * clicked View to the static NotificationAdapter._lambda$bindView$237.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.GroupDatabase.GroupRecord;

final class NotificationAdapter$$Lambda$44 implements OnClickListener {
    private final Context arg$1;
    /**
     * This stores the reference itself, not a copy, so the handler sees the record's state at the
     * moment of the click.
     */
    private final GroupRecord arg$2;

    private NotificationAdapter$$Lambda$44(Context context, GroupRecord groupRecord) {
        this.arg$1 = context;
        this.arg$2 = groupRecord;
    }

    private static OnClickListener get$Lambda(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$44(context, groupRecord);
    }

    public static OnClickListener lambdaFactory$(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$44(context, groupRecord);
    }

    @Override
    public void onClick(View view) {
        // The arguments are passed in the capture order: Context, then GroupRecord, then the View
        // that was clicked.
        NotificationAdapter._lambda$bindView$237(this.arg$1, this.arg$2, view);
    }
}
