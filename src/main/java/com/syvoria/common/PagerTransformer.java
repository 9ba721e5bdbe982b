package com.syvoria.common;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Fades pages in and out while they slide. */
public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
