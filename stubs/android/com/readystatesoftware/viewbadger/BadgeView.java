/*
 * Stand-in for the ViewBadger library, which no registry serves: a small text badge drawn over
 * another view.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A rounded text badge in the top right corner of a target view. The constructor puts the target
 * into a FrameLayout that takes the target's place and layout parameters in its parent, with the
 * badge laid over it; the badge stays hidden until show().
 */
public class BadgeView extends TextView {

    private static final int BADGE_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);
    private static final int TEXT_SIZE_SP = 11;
    private static final int CORNER_RADIUS_DP = 8;
    private static final int PADDING_HORIZONTAL_DP = 5;
    private static final int PADDING_VERTICAL_DP = 1;
    private static final long FADE_MILLIS = 200;

    /**
     * target must already be in a layout, since the badge is placed in target's parent.
     */
    public BadgeView(Context context, View target) {
        super(context);

        GradientDrawable background = new GradientDrawable();
        background.setColor(BADGE_COLOR);
        background.setCornerRadius(dp(CORNER_RADIUS_DP));
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        setGravity(Gravity.CENTER);
        setMinWidth(2 * dp(CORNER_RADIUS_DP));
        setPadding(dp(PADDING_HORIZONTAL_DP), dp(PADDING_VERTICAL_DP), dp(PADDING_HORIZONTAL_DP), dp(PADDING_VERTICAL_DP));
        setVisibility(View.GONE);

        placeOver(context, target);
    }

    private void placeOver(Context context, View target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            throw new IllegalArgumentException("The badge target must already have a parent layout");
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeViewAt(index);

        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, targetParams);

        // A wrap_content target keeps its own size; any other size fills the container, which now
        // carries that size.
        int width = targetParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = targetParams.height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        container.addView(target, new FrameLayout.LayoutParams(width, height));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void show() {
        animate().cancel();
        setAlpha(1f);
        setVisibility(View.VISIBLE);
    }

    /**
     * With animate the badge fades out before it is hidden.
     */
    public void hide(boolean animate) {
        animate().cancel();
        if (!animate || getVisibility() != View.VISIBLE) {
            setVisibility(View.GONE);
            setAlpha(1f);
            return;
        }
        animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(() -> {
            setVisibility(View.GONE);
            setAlpha(1f);
        });
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
