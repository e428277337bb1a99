/*
 * Click listener that captures only a Context and, on each click, passes it with the clicked View
 * to the static NotificationAdapter._lambda$bindView$198.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$5 implements OnClickListener {
    /**
     * The Context is held by reference for the listener's lifetime, and the same object is passed
     * on every click.
     */
    private final Context arg$1;

    private NotificationAdapter$$Lambda$5(Context context) {
        this.arg$1 = context;
    }

    private static OnClickListener get$Lambda(Context context) {
        return new NotificationAdapter$$Lambda$5(context);
    }

    public static OnClickListener lambdaFactory$(Context context) {
        return new NotificationAdapter$$Lambda$5(context);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$198(this.arg$1, view);
    }
}
