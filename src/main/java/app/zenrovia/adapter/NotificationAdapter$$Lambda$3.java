/*
 * Turns a view click into a call to the static NotificationAdapter._lambda$bindView$196, passing
 * the Context supplied to lambdaFactory$.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

final class NotificationAdapter$$Lambda$3 implements View.OnClickListener {
    /**
     * This Context stays reachable for as long as a view keeps this listener attached.
     */
    private final Context arg$1;

    private NotificationAdapter$$Lambda$3(Context context) {
        this.arg$1 = context;
    }

    private static View.OnClickListener get$Lambda(Context context) {
        return new NotificationAdapter$$Lambda$3(context);
    }

    public static View.OnClickListener lambdaFactory$(Context context) {
        return new NotificationAdapter$$Lambda$3(context);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$196(this.arg$1, view);
    }
}
