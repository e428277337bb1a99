/*
 * Click listener that binds a Context and a GroupRecord when made, and on each click passes them
 * plus the clicked View to the static NotificationAdapter._lambda$bindView$240.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.GroupDatabase.GroupRecord;

final class NotificationAdapter$$Lambda$47 implements OnClickListener {
    private final Context arg$1;
    /**
     * Only the reference is stored, so any change made to the record before a click is what the
     * handler receives.
     */
    private final GroupRecord arg$2;

    private NotificationAdapter$$Lambda$47(Context context, GroupRecord groupRecord) {
        this.arg$1 = context;
        this.arg$2 = groupRecord;
    }

    private static OnClickListener get$Lambda(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$47(context, groupRecord);
    }

    public static OnClickListener lambdaFactory$(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$47(context, groupRecord);
    }

    @Override
    public void onClick(View view) {
        // The Context comes first, then the record, then the View, in the same order as the
        // constructor.
        NotificationAdapter._lambda$bindView$240(this.arg$1, this.arg$2, view);
    }
}
