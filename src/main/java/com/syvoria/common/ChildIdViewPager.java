package com.syvoria.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that leaves every gesture starting inside the child with the given id to that
 * child, so a horizontally scrolling child scrolls instead of turning the page.
 */
public class ChildIdViewPager extends ViewPager {
    private int childId;
    private boolean inChild;

    public ChildIdViewPager(Context context) {
        super(context);
    }

    public ChildIdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildId(int id) {
        childId = id;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View child = childId != 0 ? findViewById(childId) : null;
            inChild = false;
            if (child != null && child.isShown()) {
                int[] loc = new int[2];
                child.getLocationOnScreen(loc);
                float x = event.getRawX() - loc[0], y = event.getRawY() - loc[1];
                inChild = x >= 0 && y >= 0 && x < child.getWidth() && y < child.getHeight();
            }
        }
        return !inChild && super.onInterceptTouchEvent(event);
    }
}
