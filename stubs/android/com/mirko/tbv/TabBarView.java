/*
 * Stand-in for the TabBarView library, which no registry serves: a row of tabs with a strip
 * that follows a ViewPager.
 */
package com.mirko.tbv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One equal-width tab per page of a ViewPager, laid out in a row. Tabs show the adapter's icons
 * when it is an {@link IconTabProvider} and its page titles otherwise. Tapping a tab opens its
 * page, and a coloured strip under the tabs slides along as the pages scroll.
 */
public class TabBarView extends LinearLayout {

    private static final int STRIP_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 8;

    private final Paint stripPaint = new Paint();
    private final int stripHeight;
    private ViewPager viewPager;
    private int stripPosition;
    private float stripOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            stripPosition = position;
            stripOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            // While the pager scrolls, onPageScrolled moves the strip step by step.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                stripPosition = position;
                stripOffset = 0f;
                invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    };

    public TabBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        stripHeight = dp(STRIP_HEIGHT_DP);
        stripPaint.setColor(Color.WHITE);
        stripPaint.setStyle(Paint.Style.FILL);
    }

    public void setStripColor(int color) {
        stripPaint.setColor(color);
        invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter, which must already be set, and starts following
     * the pager. A pager set earlier is no longer followed.
     */
    public void setViewPager(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("The ViewPager has no adapter");
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageChangeListener);

        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(makeTab(adapter, i), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        stripPosition = pager.getCurrentItem();
        stripOffset = 0f;
        selectTab(stripPosition);
        invalidate();
    }

    private View makeTab(PagerAdapter adapter, final int position) {
        View tab;
        if (adapter instanceof IconTabProvider) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(position));
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setContentDescription(adapter.getPageTitle(position));
            tab = icon;
        } else {
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(position));
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            tab = title;
        }
        int padding = dp(TAB_PADDING_DP);
        tab.setPadding(padding, padding, padding, padding + stripHeight);
        tab.setFocusable(true);
        tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Draws the strip under the current tab, moved towards the next one by the scroll offset.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        if (count == 0 || stripPosition < 0 || stripPosition >= count) {
            return;
        }
        View current = getChildAt(stripPosition);
        float left = current.getLeft();
        float right = current.getRight();
        if (stripOffset > 0f && stripPosition + 1 < count) {
            View next = getChildAt(stripPosition + 1);
            left += stripOffset * (next.getLeft() - left);
            right += stripOffset * (next.getRight() - right);
        }
        canvas.drawRect(left, getHeight() - stripHeight, right, getHeight(), stripPaint);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * Implemented by pager adapters whose tabs show an icon instead of a title.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }
}
