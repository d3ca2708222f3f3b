/* Stand-in for MPAndroidChart (not served here): settings of a value axis and its labels. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.DefaultYAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

    public enum AxisDependency { LEFT, RIGHT }

    private float granularity;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private float spaceTop = 10f;
    private float textSize = 10f;
    private Float axisMinValue;
    private YAxisValueFormatter formatter = new DefaultYAxisValueFormatter(1);

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return formatter.getFormattedValue(value, this);
    }

    /** The axis minimum: the set minimum or the lowest value. */
    public float getAxisMin(float dataMin) {
        return axisMinValue != null ? axisMinValue : dataMin;
    }

    /** The axis maximum: the highest value plus the top space, rounded up to the granularity. */
    public float getAxisMax(float dataMax, float min) {
        float range = Math.max(dataMax - min, 1f);
        float max = dataMax + range * spaceTop / 100f;
        if (granularityEnabled && granularity > 0f) {
            max = (float) Math.ceil(max / granularity) * granularity;
        }
        return max;
    }
}
