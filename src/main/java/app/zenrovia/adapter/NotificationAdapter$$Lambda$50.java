/*
 * Click listener that captures a Context and a long and forwards both, plus the clicked View, to
 * the static NotificationAdapter._lambda$bindView$243 on each click.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$50 implements OnClickListener {
    private final Context arg$1;
    /**
     * This is a primitive copy made at construction, so it cannot change between clicks.
     */
    private final long arg$2;

    private NotificationAdapter$$Lambda$50(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$50(context, value);
    }

    /**
     * Each call returns a distinct instance.
     */
    public static OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$50(context, value);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$243(this.arg$1, this.arg$2, view);
    }
}
