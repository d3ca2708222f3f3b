/*
 * Shows a list of horizontal bar charts, one per BarData item, each with a title row above it.
 * getView reuses row views through a ViewHolder kept in the view tag. It restyles the chart and
 * its axes on every call, binds the item's data, and then picks the title and the axis number
 * format from the list position alone. The caller must therefore supply the datas in the fixed
 * order that the switch expects, from position 0 (trip score) to 7 (trip length).
 */
package com.milerel.logbook.activity.trip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.DefaultYAxisValueFormatter;
import com.milerel.logbook.R;

import java.util.List;

class TripBarChartAdapter extends ArrayAdapter<BarData> {

    /**
     * Holds the chart and title views found once in an inflated row, so a recycled row can get
     * them back from its tag without calling findViewById again.
     */
    private static class ViewHolder {
        private HorizontalBarChart chart;
        private AppCompatTextView titleView;
    }

    /**
     * Used only to look up the title strings in getView.
     */
    private final Context context;

    TripBarChartAdapter(Context context, List<BarData> datas) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses
        // ArrayAdapter's default view creation.
        super(context, 0, datas);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null element skips the text-colour step below but is still handed to setData.
        final BarData chartData = getItem(position);

        View itemView;
        // A new row is inflated with attachToRoot false so the list can attach it itself. Its
        // holder goes into the tag so that later calls receiving this view as convertView can
        // recover the holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.row_item_horizontal_bar_chart, parent, false);

            viewHolder.chart = (HorizontalBarChart) itemView.findViewById(R.id.barChart);
            viewHolder.titleView = (AppCompatTextView) itemView.findViewById(R.id.firstRow);

            itemView.setTag(viewHolder);
        } else {
            itemView = convertView;
            viewHolder = (ViewHolder) itemView.getTag();
        }

        if (chartData != null) {
            chartData.setValueTextColor(Color.BLACK);
        }

        // Every setting is applied again on each call because a recycled chart still carries the
        // state left by the position it showed before.
        viewHolder.chart.setDescription("");
        viewHolder.chart.setDrawGridBackground(false);
        viewHolder.chart.setBackgroundColor(Color.WHITE);

        XAxis xAxis = viewHolder.chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelsToSkip(0);
        xAxis.setTextSize(11f);

        YAxis yLAxis = viewHolder.chart.getAxisLeft();
        // Both value axes get the same settings: about five labels (not forced to exactly five),
        // 15 percent headroom past the longest bar, and a scale that starts at zero, so the two
        // scales match.
        yLAxis.setLabelCount(5, false);
        yLAxis.setSpaceTop(15f);
        yLAxis.setTextSize(11f);
        yLAxis.setAxisMinValue(0f);

        YAxis yRAxis = viewHolder.chart.getAxisRight();
        yRAxis.setLabelCount(5, false);
        yRAxis.setSpaceTop(15f);
        yRAxis.setTextSize(11f);
        yRAxis.setAxisMinValue(0f);

        viewHolder.chart.setData(chartData);
        viewHolder.chart.setDescription("");
        viewHolder.chart.setDrawValueAboveBar(false);

        // Touch, scaling, double-tap and pinch zoom are all switched off, so the chart acts as a
        // static picture inside the row.
        viewHolder.chart.setClickable(false);
        viewHolder.chart.setTouchEnabled(false);
        viewHolder.chart.setFocusable(false);
        viewHolder.chart.setScaleEnabled(false);
        viewHolder.chart.setDoubleTapToZoomEnabled(false);
        viewHolder.chart.setPinchZoom(false);

        Legend legend = viewHolder.chart.getLegend();
        legend.setEnabled(false);

        // Positions 1, 3 and 4 give both axes a one-decimal format (so 7 shows as "7.0"). The
        // other positions set no formatter and keep whatever the reused chart already has. A
        // position past 7 keeps the title text of the recycled row.
        switch (position) {
            case 0:
                viewHolder.titleView.setText(context.getText(R.string.looper_meter_title_score_trip));
                break;
            case 1:
                viewHolder.titleView.setText(context.getText(R.string.compare_graph_avg_consumption));
                yRAxis.setValueFormatter(new DefaultYAxisValueFormatter(1));
                yLAxis.setValueFormatter(new DefaultYAxisValueFormatter(1));
                break;
            case 2:
                viewHolder.titleView.setText(context.getText(R.string.compare_graph_average_co2));
                break;
            case 3:
                viewHolder.titleView.setText(context.getText(R.string.compare_graph_total_consumption));
                yRAxis.setValueFormatter(new DefaultYAxisValueFormatter(1));
                yLAxis.setValueFormatter(new DefaultYAxisValueFormatter(1));
                break;
            case 4:
                viewHolder.titleView.setText(context.getText(R.string.compare_graph_total_co2));
                yRAxis.setValueFormatter(new DefaultYAxisValueFormatter(1));
                yLAxis.setValueFormatter(new DefaultYAxisValueFormatter(1));
                break;
            case 5:
                viewHolder.titleView.setText(context.getText(R.string.compare_graph_average_speed));
                break;
            case 6:
                viewHolder.titleView.setText(context.getText(R.string.compare_graph_top_speed));
                break;
            case 7:
                viewHolder.titleView.setText(context.getText(R.string.compare_graph_trip_length));
                break;
        }

        // Forces a redraw so the new data and settings show at once.
        viewHolder.chart.invalidate();

        return itemView;
    }
}
