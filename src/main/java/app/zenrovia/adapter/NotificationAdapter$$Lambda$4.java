/*
 * Click listener that captures a Context and a long when constructed and, on each click, passes
 * both with the clicked View to the static NotificationAdapter._lambda$bindView$197.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

final class NotificationAdapter$$Lambda$4 implements OnClickListener {
    private final Context arg$1;
    /**
     * The long is a primitive copy taken at construction, so it stays the same for every click
     * this listener receives.
     */
    private final long arg$2;

    private NotificationAdapter$$Lambda$4(Context context, long value) {
        this.arg$1 = context;
        this.arg$2 = value;
    }

    private static OnClickListener get$Lambda(Context context, long value) {
        return new NotificationAdapter$$Lambda$4(context, value);
    }

    public static OnClickListener lambdaFactory$(Context context, long value) {
        return new NotificationAdapter$$Lambda$4(context, value);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$197(this.arg$1, this.arg$2, view);
    }
}
