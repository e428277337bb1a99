/*
 * Forwards a click to the instance method _lambda$bindView$220 on the NotificationAdapter given to
 * lambdaFactory$, together with a Context, an EventDatabase.EventRecord and two long values
 * captured at construction. Since the adapter reference is stored, the call reaches that same
 * adapter object. Each factory call builds a separate listener holding its own record and values.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

import app.zenrovia.database.EventDatabase;

final class NotificationAdapter$$Lambda$27 implements View.OnClickListener {
    private final NotificationAdapter arg$1;
    private final Context arg$2;
    private final EventDatabase.EventRecord arg$3;
    private final long arg$4;
    private final long arg$5;

    private NotificationAdapter$$Lambda$27(NotificationAdapter notificationAdapter, Context context, EventDatabase.EventRecord eventRecord, long first, long second) {
        this.arg$1 = notificationAdapter;
        this.arg$2 = context;
        this.arg$3 = eventRecord;
        this.arg$4 = first;
        this.arg$5 = second;
    }

    private static View.OnClickListener get$Lambda(NotificationAdapter notificationAdapter, Context context, EventDatabase.EventRecord eventRecord, long first, long second) {
        return new NotificationAdapter$$Lambda$27(notificationAdapter, context, eventRecord, first, second);
    }

    public static View.OnClickListener lambdaFactory$(NotificationAdapter notificationAdapter, Context context, EventDatabase.EventRecord eventRecord, long first, long second) {
        return new NotificationAdapter$$Lambda$27(notificationAdapter, context, eventRecord, first, second);
    }

    @Override
    public void onClick(View view) {
        // The arguments follow constructor order: context, record, first long, second long, and
        // finally the view that was clicked. The two longs are never reordered between the factory
        // and this call.
        this.arg$1._lambda$bindView$220(this.arg$2, this.arg$3, this.arg$4, this.arg$5, view);
    }
}
