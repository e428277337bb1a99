/*
 * Lists saved favorite locations from a cursor, each row with a label and a remove button.
 * Pressing remove collapses the row vertically while the record is deleted in the background;
 * whichever of the two finishes second calls the location database's notifyChange, so the row is
 * not refreshed away before its collapse ends. Rows are reset to full height when bound, since a
 * view reused after a removal may still be collapsed.
 */
package app.zenrovia.adapter;

import android.animation.Animator;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.FavoriteLocationDatabase;

public class FavoriteLocationCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private final Context context;

    public FavoriteLocationCursorAdapter(Context context, Cursor data) {
        // false disables automatic requery, so this adapter does not reload the cursor by itself.
        super(context, data, false);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = inflater.inflate(R.layout.item_favorite_location_list, null);
        ViewHolder holder = new ViewHolder();
        holder.label = (TextView) view.findViewById(R.id.text_label);
        holder.removeButton = (ImageButton) view.findViewById(R.id.button_remove_favorite_location);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        FavoriteLocationDatabase.FavoriteLocationRecord location = FavoriteLocationDatabase.FavoriteLocationRecord.fromCursor(cursor);

        final ViewHolder holder = (ViewHolder) view.getTag();
        // Undoes the scaleY of 0 left by a remove animation on a row view that is then recycled.
        view.setScaleY(1f);
        holder.label.setText(location.getLabel());
        // The listener is rebuilt on each bind so it deletes the id of the record now shown.
        holder.removeButton.setOnClickListener(makeRemoveListener(view, location.getId()));
        // Keeps the button from taking focus, which in a ListView would otherwise stop the row
        // itself from receiving item clicks.
        holder.removeButton.setFocusable(false);

    }

    private View.OnClickListener makeRemoveListener(final View view, final long id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is refreshed only once both the delete and the collapse animation are done.
                new AsyncTask<Void, Void, Void>() {

                    // Guards animFinished and deleteFinished in onAnimationEnd and onPostExecute
                    // so each check and set happens as one step.
                    private Object lock = new Object();
                    private boolean animFinished = false;
                    private boolean deleteFinished;
                    private ViewPropertyAnimator anim;

                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before the delete starts, squashing the row to
                        // zero height over 100 milliseconds.
                        anim = view.animate().scaleY(0).setDuration(100).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                synchronized (lock) {
                                    // If the delete already finished, the animation end is the
                                    // second event and triggers the refresh.
                                    if (deleteFinished) {
                                        notifyChange();
                                    }
                                    animFinished = true;
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled collapse only marks the animation as done; a later
                                // onPostExecute then refreshes.
                                animFinished = true;
                            }
                        });
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        FavoriteLocationDatabase db = DatabaseFactory.getFavoriteLocationDatabase(context);
                        // Runs on a worker thread so the database delete stays off the UI thread.
                        db.removeFavoriteLocation(id);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        synchronized (lock) {
                            // If the collapse already ended, the delete is the second event and
                            // refreshes at once; otherwise the animation end will.
                            if (animFinished) {
                                this.notifyChange();
                            } else {
                                deleteFinished = true;
                            }
                        }
                    }

                    private void notifyChange() {
                        FavoriteLocationDatabase db = DatabaseFactory.getFavoriteLocationDatabase(context);
                        db.notifyChange();
                    }
                }.execute();
            }
        };
    }

    private class ViewHolder {
        TextView label;
        ImageButton removeButton;
    }
}
