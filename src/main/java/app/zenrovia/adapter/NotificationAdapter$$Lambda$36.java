/*
 * Click listener that holds a Context and a long set once in the constructor, and hands both plus
 * the clicked View to the static NotificationAdapter._lambda$bindView$229 on every click.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$36 implements OnClickListener {
    private final Context arg$1;
    private final long arg$2;

    private NotificationAdapter$$Lambda$36(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$36(context, value);
    }

    public static OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$36(context, value);
    }

    @Override
    public void onClick(View view) {
        // The arguments follow the capture order: Context first, then the long, then the View.
        NotificationAdapter._lambda$bindView$229(this.arg$1, this.arg$2, view);
    }
}
