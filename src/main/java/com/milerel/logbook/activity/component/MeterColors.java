/*
 * Maps a fill fraction to a colour on a three-stop red, yellow and green gradient, and can first
 * stretch a threshold window onto the full 0..1 range. The constructor fixes the stop order once
 * from its flag. Callers then ask colorFor for a colour each time a fraction changes.
 */
package com.milerel.logbook.activity.component;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;

public class MeterColors {

    private final int firstColor;
    private final int middleColor;
    private final int lastColor;
    private final float lowThreshold;
    private final float highThreshold;

    public MeterColors(Context context, float lowThreshold, float highThreshold, boolean isViscosity) {
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        // With the flag set, fraction 0 gives red and 1 gives green; without it the order is
        // reversed. Yellow is always the middle stop.
        if (isViscosity) {
            firstColor = ContextCompat.getColor(context, R.color.looper_green);
            middleColor = ContextCompat.getColor(context, R.color.looper_yellow);
            lastColor = ContextCompat.getColor(context, R.color.looper_red);
        } else {
            firstColor = ContextCompat.getColor(context, R.color.looper_red);
            middleColor = ContextCompat.getColor(context, R.color.looper_yellow);
            lastColor = ContextCompat.getColor(context, R.color.looper_green);
        }
    }

    /**
     * Fraction 0 yields lastColor, 0.5 middleColor and 1 firstColor. With thresholds 0.1 and 0.4,
     * an input of 0.05 clamps to 0 and gives lastColor, while 0.25 rescales to about 0.5 and gives
     * roughly the middle colour.
     */
    public int colorFor(float fraction) {
        // rescale the fraction so that the thresholds map onto 0..1
        if (lowThreshold > 0 || highThreshold < 1) {
            if (fraction < lowThreshold) {
                fraction = 0;
            } else if (fraction > highThreshold) {
                fraction = 1;
            } else {
                fraction = (fraction - lowThreshold) * (1 / (highThreshold - lowThreshold));
            }
        }

        int c0 = lastColor;
        int c1 = middleColor;

        // The upper half shifts the fraction down by 0.5 and blends middle to first, so both
        // halves can reuse the doubling below.
        if (fraction >= 0.5f) {
            c0 = middleColor;
            c1 = firstColor;
            fraction -= 0.5f;
        }
        fraction = Math.min(fraction * 2, 1f);
        return Color.rgb(blend(Color.red(c0), Color.red(c1), fraction),
                blend(Color.green(c0), Color.green(c1), fraction),
                blend(Color.blue(c0), Color.blue(c1), fraction));
    }

    public float getLowThreshold() {
        return lowThreshold;
    }

    public float getHighThreshold() {
        return highThreshold;
    }

    /**
     * Linear interpolation per channel, truncated to int. For example, c0 200, c1 100 and f 0.25
     * give 175.
     */
    private int blend(int c0, int c1, float f) {
        return (int) ((1 - f) * c0 + f * c1);
    }
}
