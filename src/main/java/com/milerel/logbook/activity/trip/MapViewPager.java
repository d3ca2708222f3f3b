/*
 * A ViewPager that treats surface views and pager tab and title strips as scrollable children. A
 * horizontal drag over them is left to that child instead of turning the page.
 */
package com.milerel.logbook.activity.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MapViewPager extends ViewPager {
    public MapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return v instanceof SurfaceView || v instanceof androidx.viewpager.widget.PagerTabStrip
                || v instanceof androidx.viewpager.widget.PagerTitleStrip || super.canScroll(v, checkV, dx, x, y);
    }
}
