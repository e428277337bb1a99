package app.zenrovia.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen measurements of the current device.
 */
public class DeviceUtils {

    /**
     * Width of the screen in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Changes when the device rotates, so it is read on each call rather than cached.
        return metrics.widthPixels;
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel; 33 dp on
     * a density of 3.0 gives 99 px.
     */
    public static int DPtoPixels(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Math.round rounds halves up, so 1 dp at density 1.5 gives 2 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }
}
