/*
 * Builds a horizontal strip of text tabs from a ViewPager adapter's page titles and keeps it in
 * step with the pager. setViewPager creates one tab per page and registers a PageListener. When a
 * page is selected, the listener restyles the tabs, scrolls the chosen one toward the centre, and
 * then forwards the event to any listener set with setOnPageChangeListener. Tapping a tab only
 * sets the pager's current item; the restyling comes back through that same listener.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs, one per page title of a ViewPager. Tapping a tab shows its page, and
 * the tab of the current page is drawn bold and kept in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        // The strip is the scroll view's only child; every tab goes into it.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Page changes of the pager are passed on to this listener after the tabs are updated. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Existing tabs are removed first, so passing null leaves an empty strip.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) return;
        pager.addOnPageChangeListener(new PageListener());
        // The pager must already have its adapter. Count and titles are read once here, so later
        // adapter changes need another setViewPager call.
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp converted to pixels. At density 2.0, pad is 24 px, giving 48 px left and right and
        // 24 px top and bottom.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(2 * pad, pad, 2 * pad, pad);
            // A final copy of i, because the anonymous listener cannot capture the changing loop
            // variable.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Styles the pager's starting page at once, since no onPageSelected arrives for it.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        View tab = tabStrip.getChildAt(position);
        // Centres the tab in the visible width. With a 1080 px view and a 200 px tab whose left
        // edge is at 900, the target x is 900 - (1080 - 200) / 2 = 460. getChildAt gives null for
        // a position with no tab, hence the check.
        if (tab != null) smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scroll progress is only forwarded; tab styles change only in onPageSelected.
            if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
