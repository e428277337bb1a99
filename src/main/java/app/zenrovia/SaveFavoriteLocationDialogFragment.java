/*
 * Saves a labelled favorite location whose latitude and longitude come from the fragment
 * arguments. onCreateDialog inflates the label layout and keeps its root in the view field.
 * onClick reads the label from that field and shows an inline error when it is empty. Otherwise it
 * hands the label and the coordinates to a background task, which inserts them through the
 * favorite location database.
 */
package app.zenrovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.FavoriteLocationDatabase;

import com.flurry.android.FlurryAgent;

public class SaveFavoriteLocationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Root of the inflated layout; onClick casts it to EditText, so that layout's root must be an
     * EditText.
     */
    private View view;

    public static final String ARG_LATITUDE = "lat";
    public static final String ARG_LONGITUDE = "lon";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = getDialogView();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_save_favorite_location)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .create()
        ;
    }

    private View getDialogView() {
        // The layout is inflated with no parent, so the AlertDialog supplies the container it is
        // placed in.
        return LayoutInflater
                .from(this.getActivity())
                .inflate(R.layout.dialog_save_favorite_location, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText labelView = (EditText) view;
        final String label = labelView.getText().toString();
        FlurryAgent.logEvent("Favorite Loc Clicked");

        if (TextUtils.isEmpty(label)) {
            labelView.setError(getResources().getString(R.string.save_favorite_location_dialog_fragment_add_label_name));
        } else {
            // getDouble returns 0.0 for an absent key, so the caller must put both coordinates
            // into the arguments.
            final double latitude = getArguments().getDouble(ARG_LATITUDE);
            final double longitude = getArguments().getDouble(ARG_LONGITUDE);

            insertNewFavoriteLocation(label, latitude, longitude);
        }
    }

    private void insertNewFavoriteLocation(final String label, final double latitude, final double longitude) {
        // The application context outlives the activity, so the insert can still run after the
        // dialog and its activity are gone.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The context is taken when the dialog is clicked, not when the task runs on the
                // background thread.
                FavoriteLocationDatabase database = DatabaseFactory.getFavoriteLocationDatabase(context);
                // This runs on the background thread, and no result or error is reported back to
                // the screen.
                database.insertFavoriteLocation(label, latitude, longitude);
                return null;
            }
         }.execute();
    }
}
