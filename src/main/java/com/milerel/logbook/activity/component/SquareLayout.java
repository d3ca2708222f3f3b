/*
 * A LinearLayout measured with its width spec in both directions, so its height is bound like its
 * width, making it square when that spec is exact.
 */
package com.milerel.logbook.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(final int widthSpec, final int heightSpec) {
        super.onMeasure(widthSpec, widthSpec);
    }
}
