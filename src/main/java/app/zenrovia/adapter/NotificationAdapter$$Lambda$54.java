/*
 * Click listener that captures three longs, a Context and a UserDatabase, and on each click calls
 * the static NotificationAdapter._lambda$bindView$247 with them in that order and the clicked
 * View.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.UserDatabase;

final class NotificationAdapter$$Lambda$54 implements OnClickListener {
    /**
     * The three longs are primitive copies taken at construction, so their values are fixed for
     * this listener's life.
     */
    private final long arg$1;
    private final long arg$2;
    private final long arg$3;
    private final Context arg$4;
    private final UserDatabase arg$5;

    private NotificationAdapter$$Lambda$54(long first, long second, long third, Context context, UserDatabase userDatabase) {
        this.arg$1 = first;
        this.arg$2 = second;
        this.arg$3 = third;
        this.arg$4 = context;
        this.arg$5 = userDatabase;
    }

    private static OnClickListener get$Lambda(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$54(first, second, third, context, userDatabase);
    }

    /**
     * Each call builds a separate listener; the Context and UserDatabase are kept by reference,
     * with no null check.
     */
    public static OnClickListener lambdaFactory$(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$54(first, second, third, context, userDatabase);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$247(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, view);
    }
}
