/*
 * Click listener that binds a Context and a long at creation and passes them, plus the clicked
 * View, to the static NotificationAdapter._lambda$bindView$231 whenever the view is clicked.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$38 implements OnClickListener {
    private final Context arg$1;
    private final long arg$2;

    private NotificationAdapter$$Lambda$38(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$38(context, value);
    }

    /**
     * Returns a new listener on each call, so two calls with equal arguments produce two distinct
     * objects.
     */
    public static OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$38(context, value);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$231(this.arg$1, this.arg$2, view);
    }
}
