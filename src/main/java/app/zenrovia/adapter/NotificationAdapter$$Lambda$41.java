/*
 * Click listener that captures a Context and a GroupRecord at creation and forwards them, then the
 * clicked View, to the static NotificationAdapter._lambda$bindView$234 on each click.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.GroupDatabase.GroupRecord;

final class NotificationAdapter$$Lambda$41 implements OnClickListener {
    private final Context arg$1;
    private final GroupRecord arg$2;

    private NotificationAdapter$$Lambda$41(Context context, GroupRecord groupRecord) {
        this.arg$1 = context;
        this.arg$2 = groupRecord;
    }

    private static OnClickListener get$Lambda(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$41(context, groupRecord);
    }

    /**
     * Each call builds a separate listener around the given Context and GroupRecord, and no check
     * is made on either argument.
     */
    public static OnClickListener lambdaFactory$(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$41(context, groupRecord);
    }

    @Override
    public void onClick(View view) {
        // The order here matches the fields: Context, then GroupRecord, then the View that was
        // clicked.
        NotificationAdapter._lambda$bindView$234(this.arg$1, this.arg$2, view);
    }
}
