/*
 * Forwards a click to the instance method _lambda$bindView$210 on the captured
 * NotificationAdapter, passing a Context and two long values that were fixed when lambdaFactory$
 * built the listener. Holding the adapter reference means the call reaches that exact adapter
 * object. Every factory call yields a separate listener with its own values.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

final class NotificationAdapter$$Lambda$17 implements View.OnClickListener {
    private final NotificationAdapter arg$1;
    private final Context arg$2;
    private final long arg$3;
    private final long arg$4;

    private NotificationAdapter$$Lambda$17(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        this.arg$1 = notificationAdapter;
        this.arg$2 = context;
        this.arg$3 = first;
        this.arg$4 = second;
    }

    private static View.OnClickListener get$Lambda(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        return new NotificationAdapter$$Lambda$17(notificationAdapter, context, first, second);
    }

    public static View.OnClickListener lambdaFactory$(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        return new NotificationAdapter$$Lambda$17(notificationAdapter, context, first, second);
    }

    @Override
    public void onClick(View view) {
        // After the adapter, the arguments follow constructor order: context, first long, second
        // long, then the clicked view.
        this.arg$1._lambda$bindView$210(this.arg$2, this.arg$3, this.arg$4, view);
    }
}
