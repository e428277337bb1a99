package app.zenrovia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import app.zenrovia.R;

/**
 * AlertDialog builder in the app's dialog theme. The dialog it shows has its title text and the
 * line under the title in the app's blue.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        // Every dialog built here uses this style.
        super(context, R.style.ZenroviaAlertDialog);
    }

    /**
     * Shows the dialog, then recolours its title. The platform title views have no public ids, so
     * they are looked up by name; a theme without them keeps its own colours.
     */
    @Override
    public AlertDialog show() {
        // The title views exist only once the dialog is shown, so the colours are set afterwards.
        AlertDialog dialog = super.show();
        Resources resources = dialog.getContext().getResources();
        int blue = resources.getColor(R.color.zenrovia_blue);

        View title = findPlatformView(dialog, "alertTitle");
        // instanceof also rules out null, so a missing title view is skipped.
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(blue);
        }
        View divider = findPlatformView(dialog, "titleDivider");
        // Without a divider view only the title text is recoloured.
        if (divider != null) {
            divider.setBackgroundColor(blue);
        }
        return dialog;
    }

    /**
     * Returns null when the platform has no id of that name or the dialog has no such view.
     */
    private static View findPlatformView(AlertDialog dialog, String idName) {
        // getIdentifier returns 0 for an unknown name, and that 0 is never passed to findViewById.
        int id = dialog.getContext().getResources().getIdentifier(idName, "id", "android");
        return id == 0 ? null : dialog.findViewById(id);
    }
}
