/*
 * Click listener that captures a NotificationAdapter, a Context and two longs, and on each click
 * calls _lambda$bindView$241 on that adapter instance with the Context, both longs in capture
 * order, and the clicked View.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$48 implements OnClickListener {
    /**
     * The handler is an instance method, so this strong reference keeps the adapter reachable
     * while the listener is, and a null here would make onClick throw NullPointerException.
     */
    private final NotificationAdapter arg$1;
    private final Context arg$2;
    private final long arg$3;
    private final long arg$4;

    private NotificationAdapter$$Lambda$48(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        this.arg$1 = notificationAdapter;
        this.arg$2 = context;
        this.arg$3 = first;
        this.arg$4 = second;
    }

    private static OnClickListener get$Lambda(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        return new NotificationAdapter$$Lambda$48(notificationAdapter, context, first, second);
    }

    public static OnClickListener lambdaFactory$(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        return new NotificationAdapter$$Lambda$48(notificationAdapter, context, first, second);
    }

    @Override
    public void onClick(View view) {
        // first is forwarded before second, matching the constructor order.
        this.arg$1._lambda$bindView$241(this.arg$2, this.arg$3, this.arg$4, view);
    }
}
