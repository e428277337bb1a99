/*
 * Click listener that fixes a Context and a long at construction and forwards them, followed by
 * the clicked View, to the static NotificationAdapter._lambda$bindView$227 on every click.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$34 implements OnClickListener {
    private final Context arg$1;
    private final long arg$2;

    private NotificationAdapter$$Lambda$34(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$34(context, value);
    }

    /**
     * Each call returns a fresh instance, and nothing is cached or shared between listeners.
     */
    public static OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$34(context, value);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$227(this.arg$1, this.arg$2, view);
    }
}
