/* Stand-in for MPAndroidChart (not served here): settings of the label axis. */
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawGridLines = true;
    private float textSize = 10f;
    private int labelsToSkip;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /**
     * The flag is stored and returned, but the BarChart here draws no vertical grid lines either
     * way, unlike MPAndroidChart.
     */
    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    /** Space between labels in characters; the stand-in skips labels that would overlap instead. */
    public void setSpaceBetweenLabels(int characters) {
    }

    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }
}
