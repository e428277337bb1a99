/*
 * Click listener that captures a Context and a long and, on each click, calls the static
 * NotificationAdapter._lambda$bindView$230 with them and the clicked View.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$37 implements OnClickListener {
    private final Context arg$1;
    /**
     * Both fields are final, so repeated clicks always forward the same pair of values.
     */
    private final long arg$2;

    private NotificationAdapter$$Lambda$37(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$37(context, value);
    }

    public static OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$37(context, value);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$230(this.arg$1, this.arg$2, view);
    }
}
