/*
 * Click listener that stores three longs, a Context and a UserDatabase when built, and on each
 * click hands them, then the clicked View, to the static NotificationAdapter._lambda$bindView$248.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.UserDatabase;

final class NotificationAdapter$$Lambda$55 implements OnClickListener {
    /**
     * Every field is final, so repeated clicks always forward exactly the values captured here.
     */
    private final long arg$1;
    private final long arg$2;
    private final long arg$3;
    private final Context arg$4;
    private final UserDatabase arg$5;

    private NotificationAdapter$$Lambda$55(long first, long second, long third, Context context, UserDatabase userDatabase) {
        this.arg$1 = first;
        this.arg$2 = second;
        this.arg$3 = third;
        this.arg$4 = context;
        this.arg$5 = userDatabase;
    }

    /**
     * This private builder makes the same listener as lambdaFactory$, but only code in this class
     * can call it.
     */
    private static OnClickListener get$Lambda(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$55(first, second, third, context, userDatabase);
    }

    public static OnClickListener lambdaFactory$(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$55(first, second, third, context, userDatabase);
    }

    @Override
    public void onClick(View view) {
        // The order is the three longs first, then the Context, database and View, matching the
        // constructor's parameter order.
        NotificationAdapter._lambda$bindView$248(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, view);
    }
}
