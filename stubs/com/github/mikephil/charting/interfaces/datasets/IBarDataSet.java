/* Stand-in for MPAndroidChart (not served here): a set of bars drawn in one colour series. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {

    List<BarEntry> getEntries();

    String getLabel();

    /** The colour of the bar at the given entry index; the colours repeat. */
    int getColor(int index);

    float getBarSpacePercent();

    boolean isDrawValuesEnabled();
}
