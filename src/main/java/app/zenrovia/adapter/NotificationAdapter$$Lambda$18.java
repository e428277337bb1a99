/*
 * Ties one EventDatabase.EventRecord to a click: when the view is clicked, the static
 * NotificationAdapter._lambda$bindView$211 receives the Context and that record as they were
 * passed to lambdaFactory$.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

import app.zenrovia.database.EventDatabase;

final class NotificationAdapter$$Lambda$18 implements View.OnClickListener {
    private final Context arg$1;
    /**
     * This is the same record object that was passed to the factory; the listener keeps a
     * reference to it rather than a copy.
     */
    private final EventDatabase.EventRecord arg$2;

    private NotificationAdapter$$Lambda$18(Context context, EventDatabase.EventRecord eventRecord) {
        this.arg$1 = context;
        this.arg$2 = eventRecord;
    }

    private static View.OnClickListener get$Lambda(Context context, EventDatabase.EventRecord eventRecord) {
        return new NotificationAdapter$$Lambda$18(context, eventRecord);
    }

    public static View.OnClickListener lambdaFactory$(Context context, EventDatabase.EventRecord eventRecord) {
        return new NotificationAdapter$$Lambda$18(context, eventRecord);
    }

    @Override
    public void onClick(View view) {
        NotificationAdapter._lambda$bindView$211(this.arg$1, this.arg$2, view);
    }
}
