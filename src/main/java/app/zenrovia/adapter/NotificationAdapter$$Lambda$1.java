/*
 * Turns a click on a view into a call to the static NotificationAdapter._lambda$bindView$194,
 * passing the Context captured when lambdaFactory$ built this listener.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

final class NotificationAdapter$$Lambda$1 implements View.OnClickListener {
    /**
     * The listener holds this Context for as long as it exists, so any view holding the listener
     * keeps the Context reachable.
     */
    private final Context arg$1;

    private NotificationAdapter$$Lambda$1(Context context) {
        this.arg$1 = context;
    }

    private static View.OnClickListener get$Lambda(Context context) {
        return new NotificationAdapter$$Lambda$1(context);
    }

    public static View.OnClickListener lambdaFactory$(Context context) {
        return new NotificationAdapter$$Lambda$1(context);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$194(this.arg$1, view);
    }
}
