/*
 * Click listener that captures three longs, a Context and a UserDatabase, and on each click passes
 * all five, followed by the clicked View, to the static NotificationAdapter._lambda$bindView$245.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.UserDatabase;

final class NotificationAdapter$$Lambda$52 implements OnClickListener {
    /**
     * Unlike the listeners that lead with a Context, this one takes the three longs first, and
     * onClick keeps that order when it calls the handler.
     */
    private final long arg$1;
    private final long arg$2;
    private final long arg$3;
    private final Context arg$4;
    /**
     * The UserDatabase is stored by reference, so the same object is used on every click and stays
     * reachable with the listener.
     */
    private final UserDatabase arg$5;

    private NotificationAdapter$$Lambda$52(long first, long second, long third, Context context, UserDatabase userDatabase) {
        this.arg$1 = first;
        this.arg$2 = second;
        this.arg$3 = third;
        this.arg$4 = context;
        this.arg$5 = userDatabase;
    }

    private static OnClickListener get$Lambda(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$52(first, second, third, context, userDatabase);
    }

    public static OnClickListener lambdaFactory$(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$52(first, second, third, context, userDatabase);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$245(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, view);
    }
}
