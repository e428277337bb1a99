/*
 * Click listener that captures a NotificationAdapter, a Context and three longs, and on each click
 * calls _lambda$bindView$235 on that adapter instance with the Context, the three longs in capture
 * order, and the clicked View.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$42 implements OnClickListener {
    /**
     * Because the target is an instance method, this listener keeps a strong reference to the
     * adapter, and a null adapter here would make onClick throw NullPointerException.
     */
    private final NotificationAdapter arg$1;
    private final Context arg$2;
    private final long arg$3;
    private final long arg$4;
    private final long arg$5;

    private NotificationAdapter$$Lambda$42(NotificationAdapter notificationAdapter, Context context, long first, long second, long third) {
        this.arg$1 = notificationAdapter;
        this.arg$2 = context;
        this.arg$3 = first;
        this.arg$4 = second;
        this.arg$5 = third;
    }

    private static OnClickListener get$Lambda(NotificationAdapter notificationAdapter, Context context, long first, long second, long third) {
        return new NotificationAdapter$$Lambda$42(notificationAdapter, context, first, second, third);
    }

    public static OnClickListener lambdaFactory$(NotificationAdapter notificationAdapter, Context context, long first, long second, long third) {
        return new NotificationAdapter$$Lambda$42(notificationAdapter, context, first, second, third);
    }

    @Override
    public void onClick(View view) {
        // The three longs are passed in the same order they were given to the constructor, so
        // swapping factory arguments silently swaps them at the handler.
        this.arg$1._lambda$bindView$235(this.arg$2, this.arg$3, this.arg$4, this.arg$5, view);
    }
}
