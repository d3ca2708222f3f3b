/* Stand-in for MPAndroidChart (not served here): the x labels and the bar sets of one chart. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final List<String> xVals;
    private final List<IBarDataSet> dataSets;
    private int valueTextColor = Color.BLACK;
    private boolean drawValues = true;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSets = dataSets == null ? new ArrayList<IBarDataSet>() : dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /** The number of x positions: the labels, or the highest entry index + 1 if more. */
    public int getXValCount() {
        int count = xVals.size();
        for (IBarDataSet set : dataSets) {
            for (BarEntry e : set.getEntries()) {
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        return count;
    }

    public float getYMax() {
        float max = 0f;
        for (IBarDataSet set : dataSets) {
            for (BarEntry e : set.getEntries()) {
                max = Math.max(max, e.getVal());
            }
        }
        return max;
    }

    public float getYMin() {
        float min = 0f;
        for (IBarDataSet set : dataSets) {
            for (BarEntry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
            }
        }
        return min;
    }
}
