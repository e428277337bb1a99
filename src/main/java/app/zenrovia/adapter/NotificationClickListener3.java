/*
 * Click listener that holds a context and a long id and, on each click, passes both with the
 * clicked view to NotificationAdapter._lambda$bindView$201; lambdaFactory$ is the public way to
 * create one.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.View;

final class NotificationClickListener3 implements View.OnClickListener {
    private final Context context;
    private final long id;
    private NotificationClickListener3(Context context, long id) { this.context = context;this.id = id;}
    private static View.OnClickListener get(Context context, long id) { return new NotificationClickListener3(context, id); }
    public static View.OnClickListener lambdaFactory$(Context context, long id) { return new NotificationClickListener3(context, id);}
    @Override
    public void onClick(View v) {
        NotificationAdapter._lambda$bindView$201(context, id, v);
    }
}
