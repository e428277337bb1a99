/*
 * Turns a view click into a call to the static NotificationAdapter._lambda$bindView$204, passing
 * along the Context captured when lambdaFactory$ created the listener.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

final class NotificationAdapter$$Lambda$11 implements View.OnClickListener {
    /**
     * This Context stays reachable for as long as a view holds this listener.
     */
    private final Context arg$1;

    private NotificationAdapter$$Lambda$11(Context context) {
        this.arg$1 = context;
    }

    private static View.OnClickListener get$Lambda(Context context) {
        return new NotificationAdapter$$Lambda$11(context);
    }

    public static View.OnClickListener lambdaFactory$(Context context) {
        return new NotificationAdapter$$Lambda$11(context);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$204(this.arg$1, view);
    }
}
