/* Stand-in for MPAndroidChart (not served here): y axis labels with a fixed number of decimals. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

import java.util.Locale;

public class DefaultYAxisValueFormatter implements YAxisValueFormatter {

    private final String format;

    public DefaultYAxisValueFormatter(int digits) {
        format = "%." + Math.max(0, digits) + "f";
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return String.format(Locale.US, format, value);
    }
}
