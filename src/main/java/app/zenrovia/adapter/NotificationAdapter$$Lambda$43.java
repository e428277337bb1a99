/*
 * Click listener that stores an adapter instance, a Context and three longs, and on every click
 * invokes that adapter's _lambda$bindView$236 with the Context, the longs in order, and the
 * clicked View.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$43 implements OnClickListener {
    /**
     * The call in onClick goes through this field, so the listener pins this exact adapter object
     * rather than calling a static method, and a null value would throw on click.
     */
    private final NotificationAdapter arg$1;
    private final Context arg$2;
    private final long arg$3;
    private final long arg$4;
    private final long arg$5;

    private NotificationAdapter$$Lambda$43(NotificationAdapter notificationAdapter, Context context, long first, long second, long third) {
        this.arg$1 = notificationAdapter;
        this.arg$2 = context;
        this.arg$3 = first;
        this.arg$4 = second;
        this.arg$5 = third;
    }

    private static OnClickListener get$Lambda(NotificationAdapter notificationAdapter, Context context, long first, long second, long third) {
        return new NotificationAdapter$$Lambda$43(notificationAdapter, context, first, second, third);
    }

    /**
     * This returns a new instance each time; the long values are copied, while the adapter and
     * Context are stored by reference.
     */
    public static OnClickListener lambdaFactory$(NotificationAdapter notificationAdapter, Context context, long first, long second, long third) {
        return new NotificationAdapter$$Lambda$43(notificationAdapter, context, first, second, third);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$bindView$236(this.arg$2, this.arg$3, this.arg$4, this.arg$5, view);
    }
}
