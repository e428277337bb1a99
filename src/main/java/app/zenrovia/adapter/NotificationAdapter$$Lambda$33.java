/*
 * Click listener that captures a Context and a long when it is built, and on each click passes
 * both, plus the clicked View, to the static NotificationAdapter._lambda$bindView$226.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$33 implements OnClickListener {
    private final Context arg$1;
    /**
     * The long is copied by value at construction, so later changes to the caller's variable never
     * reach this listener.
     */
    private final long arg$2;

    private NotificationAdapter$$Lambda$33(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$33(context, value);
    }

    public static OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$33(context, value);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$226(this.arg$1, this.arg$2, view);
    }
}
