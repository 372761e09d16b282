/*
 * Builds a horizontally scrolling row of tabs from a ViewPager's adapter and keeps an indicator
 * under the current page. setViewPager fills the inner TabStrip with one text or icon view per
 * page and replaces the pager's page listener with a PageListener. PageListener moves the
 * indicator as pages scroll, scrolls the selected tab into view and passes every callback on to
 * the listener set through setOnPageChangeListener. TabStrip draws the indicator itself and slides
 * it between two tabs during a swipe. Tab type and fitting must be set before setViewPager,
 * because the tabs and their layout params are made there.
 */
package com.evvotec.utilities.SlidingTabControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvotec.view.ViewPagerAdapter;

/**
 * The tab strip under the toolbar: one tab per pager page, the colorizer's indicator under the
 * current tab, a tap selects its page and page changes go on to the listener given.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Only the indicator color is asked for here, with the selected position, on each draw of the
     * strip.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    public enum TabType {
        TEXT, ICON
    }

    private static final int INDICATOR_HEIGHT_DP = 3;
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Outside listener; it gets every pager callback after the strip has updated itself, and may
     * stay null.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Read only when setViewPager builds the tabs, so a change afterwards has no effect until
     * setViewPager is called again.
     */
    private TabType tabType = TabType.TEXT;
    private boolean fittingChildren = false;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, so a few short tabs do not
        // leave a gap on the right.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setTabType(TabType tabType) {
        this.tabType = tabType;
    }

    /**
     * With true the tabs share the strip's width equally.
     */
    public void setFittingChildren(boolean fittingChildren) {
        this.fittingChildren = fittingChildren;
    }

    /**
     * The pager must already have its adapter, since the tab count and titles come from it.
     * Calling this again rebuilds all tabs from scratch.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        // Takes the pager's only listener slot, so outside code has to register through
        // setOnPageChangeListener to still get page events.
        viewPager.setOnPageChangeListener(new PageListener());
        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            // ICON falls back to text tabs when the adapter is not a ViewPagerAdapter, as only
            // that adapter gives icon ids.
            if (tabType == TabType.ICON && adapter instanceof ViewPagerAdapter) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(((ViewPagerAdapter) adapter).getPageIconId(i));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                tab = icon;
            } else {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(android.view.Gravity.CENTER);
                tab = text;
            }
            // 8 dp padding in pixels; for example a density of 2 gives 16 px on every side.
            int padding = (int) (8 * density);
            tab.setPadding(padding, padding, padding, padding);
            // Final copy of the index for the click listener; each tab selects its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // With fitting, width 0 and weight 1 split the strip equally, so three tabs on a 900
            // px strip get 300 px each; otherwise each tab keeps its content width.
            LinearLayout.LayoutParams params = fittingChildren
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, params);
        }
        // Puts the indicator under the pager's current page before any scroll event arrives.
        tabStrip.selectedPosition = viewPager.getCurrentItem();
    }

    /**
     * Fitting tabs are measured again to the strip's own width, as a scroll view leaves its child
     * unbounded.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures again only when the widths differ, keeping the height the first pass gave.
        if (fittingChildren && tabStrip.getMeasuredWidth() != getMeasuredWidth())
            tabStrip.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tabStrip.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the swipe and positionOffset runs from 0 toward
            // 1 as the next page comes in; TabStrip uses both to place the indicator.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.selectedPosition = position;
            // Zero offset pins the indicator fully under the selected tab.
            tabStrip.selectionOffset = 0f;
            tabStrip.invalidate();
            View tab = tabStrip.getChildAt(position);
            if (tab != null)
                smoothScrollTo(tab.getLeft(), 0);
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private static class TabStrip extends LinearLayout {
        final Paint paint = new Paint();
        TabColorizer colorizer;
        int selectedPosition;
        float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this the indicator would never be
            // painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // With no tabs yet or no colorizer set, nothing is drawn beyond the tabs themselves.
            if (selected == null || colorizer == null)
                return;
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Linear blend toward the next tab: with the selected tab at 0–100, the next one
                // at 100–250 and an offset of 0.5, the indicator runs from 50 to 175.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            paint.setColor(colorizer.getIndicatorColor(selectedPosition));
            // 3 dp in pixels, for example 9 px at density 3, drawn along the strip's bottom edge.
            int height = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density);
            canvas.drawRect(left, getHeight() - height, right, getHeight(), paint);
        }
    }
}
