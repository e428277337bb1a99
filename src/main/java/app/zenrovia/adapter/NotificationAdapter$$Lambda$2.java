/*
 * Forwards a view click to the static NotificationAdapter._lambda$bindView$195 with a Context and
 * a long, both set once in the constructor. Each lambdaFactory$ call creates a distinct listener,
 * so separate views can carry separate values.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

final class NotificationAdapter$$Lambda$2 implements View.OnClickListener {
    private final Context arg$1;
    private final long arg$2;

    private NotificationAdapter$$Lambda$2(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static View.OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$2(context, value);
    }

    public static View.OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$2(context, value);
    }

    @Override
    public void onClick(View view) {
        // Passes the context, then the long, then the clicked view, in constructor order.
        NotificationAdapter._lambda$bindView$195(this.arg$1, this.arg$2, view);
    }
}
