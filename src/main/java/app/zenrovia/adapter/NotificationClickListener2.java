/*
 * Click listener that holds only a context and, on each click, hands it with the clicked view to
 * NotificationAdapter._lambda$bindView$200; instances come from lambdaFactory$, as the constructor
 * is private.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

final class NotificationClickListener2 implements View.OnClickListener {
    private final Context context;
    private NotificationClickListener2(Context context) { this.context = context;}
    private static View.OnClickListener get(Context context) { return new NotificationClickListener2(context); }
    public static View.OnClickListener lambdaFactory$(Context context) { return new NotificationClickListener2(context);}
    @Override
    public void onClick(View v) {
        NotificationAdapter._lambda$bindView$200(context, v);
    }
}
