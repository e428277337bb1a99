/*
 * Click listener that captures only a Context and, on each click, passes it together with the
 * clicked View to the static NotificationAdapter._lambda$bindView$228.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$35 implements OnClickListener {
    /**
     * This stores the reference itself, not a copy, and keeps that Context reachable while the
     * listener is reachable.
     */
    private final Context arg$1;

    private NotificationAdapter$$Lambda$35(Context context) {
        this.arg$1 = context;
    }

    private static OnClickListener get$Lambda(Context context) {
        return new NotificationAdapter$$Lambda$35(context);
    }

    public static OnClickListener lambdaFactory$(Context context) {
        return new NotificationAdapter$$Lambda$35(context);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$228(this.arg$1, view);
    }
}
