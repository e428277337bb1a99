package app.zenrovia.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.zenrovia.R;

public class ActionBarUtil {

    /**
     * The return value decides whether the activity finishes after done is tapped.
     */
    public interface OnDoneClickedListener {
        boolean onDoneClicked();
    }
    /**
     * Shows the "Done" Button inside the action bar.
     *
     * @param activity Activity
     * @param onClickListener listener that encapsulates an action to perform once "done" was clicked. If the return value is set to true, the activity will receive a finish() call (closes the activity).
     */
    public static void makeDoneButtonBar(Activity activity, String title, OnDoneClickedListener onClickListener) {
        // Requires a framework ActionBar; an activity without one fails at once with an
        // IllegalStateException rather than later.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("This Activity has no Action Bar!");
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Home, title and up are hidden so the custom done view is the only thing shown in the
        // bar.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Inflated with a null parent because the layout params are given explicitly in
        // setCustomView.
        View customView = inflater.inflate(R.layout.action_bar_done, null);

        Button doneButton = (Button) customView.findViewById(R.id.button_done);
        doneButton.setText(title);
        doneButton.setOnClickListener(view -> {
            boolean canFinish = onClickListener.onDoneClicked();
            if (canFinish) {
                activity.finish();
            }
        });

        // MATCH_PARENT in both directions lets the done button fill the whole bar.
        actionBar.setCustomView(customView,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT
                )
        );

    }

    /**
     * @see #makeDoneButtonBar(android.app.Activity, String, OnDoneClickedListener) with title "Done"
     */
    public static void makeDoneButtonBar(Activity activity, OnDoneClickedListener onClickListener) {
        makeDoneButtonBar(activity, activity.getResources().getString(R.string.action_bar_util_done), onClickListener);
    }


}
