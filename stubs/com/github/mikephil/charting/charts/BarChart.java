/*
 * Stand-in for MPAndroidChart's BarChart (not served here): a View that draws the bars of its
 * BarData grouped by x index, with x labels, y axis labels, grid lines and a legend.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * onDraw never reads this axis and labels both sides from axisLeft, so right-axis settings
     * change nothing here, unlike MPAndroidChart.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "";
    private boolean drawGridBackground = true;
    private boolean drawValueAboveBar = true;
    /** True when the bars grow to the right and the labels stand on the left. */
    boolean horizontal;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /**
     * This and the three setters below ignore their argument, unlike MPAndroidChart, where they
     * control touch, scaling and zoom gestures.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        paint.setTextSize(sp(12f));
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getDataSets().isEmpty() || data.getXValCount() == 0) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", w / 2f, h / 2f, paint);
            return;
        }
        List<IBarDataSet> sets = data.getDataSets();
        int count = data.getXValCount();
        float min = Math.min(axisLeft.getAxisMin(data.getYMin()), 0f);
        float max = axisLeft.getAxisMax(data.getYMax(), min);
        float[] ticks = new float[axisLeft.getLabelCount()];
        float labelWidth = 0f;
        paint.setTextSize(sp(axisLeft.getTextSize()));
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = min + (max - min) * i / (ticks.length - 1);
            labelWidth = Math.max(labelWidth, paint.measureText(axisLeft.getFormattedLabel(ticks[i])));
        }
        float catWidth = 0f;
        paint.setTextSize(sp(xAxis.getTextSize()));
        for (String label : data.getXVals()) {
            catWidth = Math.max(catWidth, paint.measureText(label));
        }
        float gap = sp(4f);
        float line = sp(Math.max(xAxis.getTextSize(), axisLeft.getTextSize())) + gap;
        float legendHeight = legend.isEnabled() ? sp(12f) + 2 * gap : 0f;
        RectF plot = horizontal
                ? new RectF(catWidth + 2 * gap, line, w - labelWidth / 2f - gap, h - line - legendHeight)
                : new RectF(labelWidth + 2 * gap, line, w - labelWidth - 2 * gap, h - line - legendHeight);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, paint);
        }

        // value grid lines and labels
        paint.setStrokeWidth(1f);
        paint.setTextSize(sp(axisLeft.getTextSize()));
        for (float tick : ticks) {
            float f = (tick - min) / (max - min);
            String label = axisLeft.getFormattedLabel(tick);
            paint.setColor(Color.LTGRAY);
            if (horizontal) {
                float x = plot.left + f * plot.width();
                canvas.drawLine(x, plot.top, x, plot.bottom, paint);
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, x, plot.top - gap, paint);
                canvas.drawText(label, x, plot.bottom + line - gap, paint);
            } else {
                float y = plot.bottom - f * plot.height();
                canvas.drawLine(plot.left, y, plot.right, y, paint);
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, plot.left - gap, y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, plot.right + gap, y, paint);
            }
        }

        // bars, grouped by x index: one bar of each set side by side
        float slot = (horizontal ? plot.height() : plot.width()) / count;
        float space = slot * sets.get(0).getBarSpacePercent() / 100f;
        float barSize = (slot - space) / sets.size();
        float zero = (Math.max(min, 0f) - min) / (max - min);
        paint.setTextSize(sp(9f));
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            List<BarEntry> entries = set.getEntries();
            for (int e = 0; e < entries.size(); e++) {
                BarEntry entry = entries.get(e);
                float start = entry.getXIndex() * slot + space / 2f + s * barSize;
                float f = (Math.min(entry.getVal(), max) - min) / (max - min);
                RectF bar = horizontal
                        ? new RectF(plot.left + Math.min(zero, f) * plot.width(), plot.top + start,
                                plot.left + Math.max(zero, f) * plot.width(), plot.top + start + barSize)
                        : new RectF(plot.left + start, plot.bottom - Math.max(zero, f) * plot.height(),
                                plot.left + start + barSize, plot.bottom - Math.min(zero, f) * plot.height());
                paint.setColor(set.getColor(e));
                canvas.drawRect(bar, paint);
                if (data.isDrawValuesEnabled() && set.isDrawValuesEnabled()) {
                    String text = axisLeft.getFormattedLabel(entry.getVal());
                    paint.setColor(data.getValueTextColor());
                    paint.setTextAlign(Paint.Align.CENTER);
                    float above = drawValueAboveBar ? -gap : sp(9f) + gap;
                    // Horizontal bars ignore drawValueAboveBar and always put the value past the
                    // bar's end, unlike MPAndroidChart, which draws it inside the bar when the
                    // option is off.
                    if (horizontal) {
                        canvas.drawText(text, bar.right + paint.measureText(text) / 2f + gap,
                                bar.centerY(), paint);
                    } else {
                        canvas.drawText(text, bar.centerX(), bar.top + above, paint);
                    }
                }
            }
        }

        // category labels, skipping those that would overlap
        paint.setTextSize(sp(xAxis.getTextSize()));
        paint.setColor(Color.DKGRAY);
        int step = xAxis.getLabelsToSkip() + 1;
        float needed = horizontal ? line : catWidth + gap;
        while (step * slot < needed && step < count) {
            step++;
        }
        List<String> labels = data.getXVals();
        for (int i = 0; i < labels.size(); i += step) {
            float centre = i * slot + slot / 2f;
            if (horizontal) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(labels.get(i), plot.left - gap, plot.top + centre + line / 3f, paint);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? plot.top - gap
                        : plot.bottom + line - gap;
                canvas.drawText(labels.get(i), plot.left + centre, y, paint);
            }
        }

        // legend: a colour square and the label of each set
        if (legend.isEnabled()) {
            float x = plot.left;
            float y = h - gap;
            float box = sp(8f);
            paint.setTextSize(sp(11f));
            paint.setTextAlign(Paint.Align.LEFT);
            for (IBarDataSet set : sets) {
                paint.setColor(set.getColor(0));
                canvas.drawRect(x, y - box, x + box, y, paint);
                x += box + gap;
                paint.setColor(Color.DKGRAY);
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, y, paint);
                x += paint.measureText(label) + 3 * gap;
            }
        }
        if (!description.isEmpty()) {
            paint.setTextSize(sp(9f));
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, w - gap, h - gap, paint);
        }
    }
}
