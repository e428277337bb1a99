/*
 * Click listener that holds three longs, a Context and a UserDatabase set once in the constructor,
 * and forwards them with the clicked View to the static NotificationAdapter._lambda$bindView$246
 * on every click.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import app.zenrovia.database.UserDatabase;

final class NotificationAdapter$$Lambda$53 implements OnClickListener {
    private final long arg$1;
    private final long arg$2;
    private final long arg$3;
    private final Context arg$4;
    private final UserDatabase arg$5;

    private NotificationAdapter$$Lambda$53(long first, long second, long third, Context context, UserDatabase userDatabase) {
        this.arg$1 = first;
        this.arg$2 = second;
        this.arg$3 = third;
        this.arg$4 = context;
        this.arg$5 = userDatabase;
    }

    private static OnClickListener get$Lambda(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$53(first, second, third, context, userDatabase);
    }

    /**
     * The longs come before the Context and database here, so callers must pass them in that
     * order; since the parameters share a type, swapping two longs would compile without
     * complaint.
     */
    public static OnClickListener lambdaFactory$(long first, long second, long third, Context context, UserDatabase userDatabase) {
        return new NotificationAdapter$$Lambda$53(first, second, third, context, userDatabase);
    }

    @Override
    public void onClick(View view) {
        // All five values are passed in capture order, and the View comes last.
        NotificationAdapter._lambda$bindView$246(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, view);
    }
}
