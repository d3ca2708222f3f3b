/*
 * Base class for the circular meters. It holds the enabled flag, the context and a MeterColors
 * that subclasses create. It dims two given paints while the meter is disabled, and it measures
 * itself as a square that fits the space offered.
 */
package com.milerel.logbook.activity.component;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;

public abstract class MeterView extends View {
    protected boolean meterEnabled;
    protected Context context;
    protected MeterColors colors;

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Disabling sets a DST_IN filter on both paints, which scales each drawn pixel's alpha by the
     * alpha of the disabled-filter colour; enabling removes the filter. The invalidate call makes
     * the next draw use the changed paints.
     */
    protected void applyMeterFilter(Paint meterFill, Paint secondaryFill, boolean enabled) {

        if (enabled) {
            meterFill.setColorFilter(null);
            secondaryFill.setColorFilter(null);
        } else {

            ColorFilter filter = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.looper_meter_color_filter_meters_disabled), PorterDuff.Mode.DST_IN);
            meterFill.setColorFilter(filter);
            secondaryFill.setColorFilter(filter);
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // Takes the smaller inner side and adds the padding back. For example, 300x200 with
        // padding 10 on every side gives an inner 280x180, so the view becomes 200x200.
        int size = innerWidth > innerHeight ? innerHeight : innerWidth;
        this.setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
    }
}
