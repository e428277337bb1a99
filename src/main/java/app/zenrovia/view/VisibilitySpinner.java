/*
 * A Spinner that converts between its selected position and a VisibilityLevel. Positions 0, 1 and
 * 2 stand for EVERYONE, CONTACTS and PRIVATE_CONTACTS, so the adapter's entries must come in that
 * order. The mapping is written out by hand in both getSelectedVisibility and
 * setSelectedVisibility, so the two must change together. The five constructors only pass their
 * arguments to Spinner.
 */
package app.zenrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class VisibilitySpinner extends Spinner {

    public VisibilitySpinner(Context context) {
        super(context);
    }

    public VisibilitySpinner(Context context, int mode) {
        super(context, mode);
    }

    public VisibilitySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilitySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VisibilitySpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    /**
     * Any position outside 0 to 2, including the -1 Spinner reports when nothing is selected,
     * reaches the default and throws IllegalStateException.
     */
    public VisibilityLevel getSelectedVisibility() {
        switch (getSelectedItemPosition()) {
            case 0:
                return VisibilityLevel.EVERYONE;
            case 1:
                return VisibilityLevel.CONTACTS;
            case 2:
                return VisibilityLevel.PRIVATE_CONTACTS;
            default:
                throw new IllegalStateException("More than 3 States are not possible! Check the array!");
        }
    }

    /**
     * Declaration order matches the spinner positions, but the code maps them explicitly in the
     * switches rather than through ordinal().
     */
    public enum VisibilityLevel {
        EVERYONE,
        CONTACTS,
        PRIVATE_CONTACTS
    }

    /**
     * For example, CONTACTS selects position 1, which getSelectedVisibility reads back as
     * CONTACTS; a null argument makes the enum switch throw NullPointerException.
     */
    public void setSelectedVisibility(VisibilityLevel visibility){
        switch(visibility){
            case EVERYONE:
                setSelection(0);
                break;
            case CONTACTS:
                setSelection(1);
                break;
            case PRIVATE_CONTACTS:
                setSelection(2);
                break;
        }
    }
}
