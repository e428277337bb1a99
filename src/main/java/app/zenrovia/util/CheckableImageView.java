package app.zenrovia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An ImageView that can be checked. The checked state is added to its drawable state, so a
 * selector drawable with state_checked items shows the checked or unchecked image.
 */
public class CheckableImageView extends ImageView implements Checkable {

    /**
     * Merged into the drawable state only while checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked = false;

    /**
     * The (Context, AttributeSet) constructor is the one layout inflation calls.
     */
    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked on top of the states ImageView adds.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            // Fills the slot reserved above, so no other state is overwritten.
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Skips the refresh when nothing changes, so repeated calls cost no redraw.
        if (this.checked != checked) {
            this.checked = checked;
            // Rebuilds the drawable state, so the selector switches its image at once.
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked, so a toggle also refreshes the drawable state.
        setChecked(!checked);
    }
}
