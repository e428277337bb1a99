/*
 * Click listener that stores an adapter instance, a Context and two longs, and on every click
 * invokes that adapter's _lambda$bindView$242 with the Context, the two longs in order, and the
 * clicked View.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$49 implements OnClickListener {
    /**
     * The call in onClick goes through this field, so the listener ties itself to this exact
     * adapter object, and a null value here would throw on click.
     */
    private final NotificationAdapter arg$1;
    private final Context arg$2;
    private final long arg$3;
    private final long arg$4;

    private NotificationAdapter$$Lambda$49(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        this.arg$1 = notificationAdapter;
        this.arg$2 = context;
        this.arg$3 = first;
        this.arg$4 = second;
    }

    private static OnClickListener get$Lambda(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        return new NotificationAdapter$$Lambda$49(notificationAdapter, context, first, second);
    }

    /**
     * Each call returns a new listener; the longs are copied by value, and the adapter and Context
     * are stored by reference.
     */
    public static OnClickListener lambdaFactory$(NotificationAdapter notificationAdapter, Context context, long first, long second) {
        return new NotificationAdapter$$Lambda$49(notificationAdapter, context, first, second);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$bindView$242(this.arg$2, this.arg$3, this.arg$4, view);
    }
}
