/*
 * Click listener that holds a Context and a GroupRecord, fixed at construction, and forwards them
 * with the clicked View to the static NotificationAdapter._lambda$bindView$238 on every click.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.GroupDatabase.GroupRecord;

final class NotificationAdapter$$Lambda$45 implements OnClickListener {
    private final Context arg$1;
    /**
     * While this listener is reachable, it keeps the record reachable too.
     */
    private final GroupRecord arg$2;

    private NotificationAdapter$$Lambda$45(Context context, GroupRecord groupRecord) {
        this.arg$1 = context;
        this.arg$2 = groupRecord;
    }

    private static OnClickListener get$Lambda(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$45(context, groupRecord);
    }

    /**
     * Each call yields a distinct listener, and the arguments are stored as given, with no null
     * check.
     */
    public static OnClickListener lambdaFactory$(Context context, GroupRecord groupRecord) {
        return new NotificationAdapter$$Lambda$45(context, groupRecord);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$238(this.arg$1, this.arg$2, view);
    }
}
