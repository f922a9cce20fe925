/*
 * Keeps a row of text tabs in step with a ViewPager. setViewPager registers a page listener and
 * builds one tab per adapter page. The page listener records the position and scroll offset,
 * scrolls the row to keep the tab in view, recolours the selected tab and forwards every event to
 * the optional delegate. onDraw then draws the underline between the current tab and the next one,
 * in proportion to the offset. Tabs are rebuilt only by setViewPager or by setShouldExpand once a
 * pager is set.
 */
package com.cydedex.support.widget.pageslidetabview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager (titled by the adapter's page titles), with a line
 * under the current tab that follows the pager as it scrolls. A tab tap shows its page. With
 * setShouldExpand(true) the tabs share the strip's width, else each is as wide as its title and
 * the row scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int tabPadding;
    private ViewPager pager;
    /**
     * Only pageListener is registered on the pager; this outside listener gets each event after
     * the strip has updated itself.
     */
    private ViewPager.OnPageChangeListener delegateListener;
    private boolean shouldExpand = false;
    /**
     * Position and offset of the last pager scroll, which onDraw uses to place the underline.
     */
    private int currentPosition = 0;
    private float currentOffset = 0f;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (delegateListener != null) {
                delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateTabColors(position);
            if (delegateListener != null) {
                delegateListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegateListener != null) {
                delegateListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport lets expanded tabs stretch across a strip wider than they are. Without
        // setWillNotDraw(false), the underline would not be drawn, because this view group would
        // skip onDraw.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        tabPadding = (int) (16 * density);
        indicatorPaint.setColor(0xFF2196F3);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        // Unregistering first stops a previous pager from still driving this strip.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        // The pager must not be null; it is used directly here and in the rebuild.
        pager.addOnPageChangeListener(pageListener);
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegateListener = listener;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        // Before a pager is set there are no tabs to rebuild, and the rebuild would dereference
        // the null pager.
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    private void notifyDataSetChanged() {
        // Tabs are rebuilt from scratch. Adapter changes show up only when this runs again.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Weight 1 with zero width splits the strip evenly. Otherwise each tab takes the width
            // of its title plus its 16 dp padding, and the row can scroll.
            LinearLayout.LayoutParams lp = shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabsContainer.addView(tab, lp);
        }
        // Recolours from the pager's current item because onPageSelected is not called for the
        // starting page.
        updateTabColors(pager.getCurrentItem());
        invalidate();
    }

    private void updateTabColors(int selected) {
        // The cast holds because this class adds only TextViews to the container.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? 0xFF2196F3 : Color.GRAY);
        }
    }

    private void scrollToTab(int position, float offset) {
        // Guards against pager positions that arrive before tabs exist or after the tabs shrank.
        if (position >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // Example: a tab at left 300 with width 100 and offset 0.5 gives x 350. In a 400-wide
        // strip it scrolls to 350 − 150 = 200, which centres the point. Negative targets are
        // clamped to 0.
        int x = tab.getLeft() + (int) (tab.getWidth() * offset);
        smoothScrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Nothing to underline with no tabs or a stale position.
        if (count == 0 || currentPosition >= count) {
            return;
        }
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between pages, both ends slide towards the next tab. Example: left 0 and right 100
        // moving to 100 and 220 at offset 0.25 gives 25 to 130.
        if (currentOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // The underline fills the bottom indicatorHeight pixels of the strip.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
