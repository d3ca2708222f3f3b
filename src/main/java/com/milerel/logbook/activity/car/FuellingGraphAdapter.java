/*
 * Renders each BarData in the list as a non-interactive bar chart row in a ListView, with its
 * title and axis number format chosen by row position. Rows are recycled through a ChartHolder
 * stored as the view tag, so getView re-applies every chart and axis setting on each bind instead
 * of relying on the inflated defaults. Positions 0 to 4 each have their own title: positions 3 and
 * 4 add the default locale's currency symbol, and position 4 uses three decimals on the axes where
 * the others use none.
 */
package com.milerel.logbook.activity.car;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.DefaultYAxisValueFormatter;
import com.milerel.logbook.R;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

class FuellingGraphAdapter extends ArrayAdapter<BarData> {

    private final Context context;

    FuellingGraphAdapter(Context context, List<BarData> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ChartHolder holder;
        View view;
        final BarData items = getItem(position);

        // A new row is inflated and its chart and title views are cached in the tag; recycled rows
        // skip both lookups.
        if (convertView == null) {
            holder = new ChartHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_item_bar_chart, parent, false);
            holder.chart = (BarChart) view.findViewById(R.id.barChart);
            holder.title = (AppCompatTextView) view.findViewById(R.id.firstRow);
            view.setTag(holder);
        } else {
            holder = (ChartHolder) convertView.getTag();
            view = convertView;
        }

        // Sets the value text color on the data object itself before it is attached to the chart
        // below.
        if (items != null) {
            items.setValueTextColor(Color.BLACK);
        }

        holder.chart.setDescription("");
        holder.chart.setDrawGridBackground(false);
        holder.chart.setBackgroundColor(Color.WHITE);


        // Axis settings are applied on every bind because a recycled chart may still carry the
        // settings of another row.
        XAxis xAxis = holder.chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(10f);
        xAxis.setSpaceBetweenLabels(1);

        YAxis yAxisLeft = holder.chart.getAxisLeft();
        // Labels step by at least 0.5; five labels are requested but not forced, and the axis
        // starts at 0 with 15 percent headroom at the top.
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setGranularity(0.5f);
        yAxisLeft.setLabelCount(5, false);
        yAxisLeft.setSpaceTop(15f);
        yAxisLeft.setTextSize(11f);
        yAxisLeft.setAxisMinValue(0);

        YAxis yAxisRight = holder.chart.getAxisRight();
        yAxisRight.setGranularityEnabled(true);
        yAxisRight.setGranularity(0.5f);
        yAxisRight.setLabelCount(5, false);
        yAxisRight.setSpaceTop(15f);
        yAxisRight.setTextSize(11f);
        yAxisRight.setAxisMinValue(0);

        // The data is attached before the interaction flags and formatters below are set;
        // invalidate at the end redraws with all of them.
        holder.chart.setData(items);

        holder.chart.setDescription("");
        holder.chart.setDrawValueAboveBar(false);
        holder.chart.setClickable(false);
        holder.chart.setTouchEnabled(false);
        holder.chart.setFocusable(false);
        holder.chart.setScaleEnabled(false);
        holder.chart.setDoubleTapToZoomEnabled(false);
        holder.chart.setPinchZoom(false);
        // The row position decides the title and the decimal places of both axes; positions
        // outside 0 to 4 set neither.
        switch (position) {
            case 0: {
                holder.title.setText(context.getText(R.string.fuelling_graph_consumption_per_month));
                yAxisRight.setValueFormatter(new DefaultYAxisValueFormatter(0));
                yAxisLeft.setValueFormatter(new DefaultYAxisValueFormatter(0));
                break;
            }
            case 1: {
                holder.title.setText(context.getText(R.string.fuelling_graph_co2_per_month));
                yAxisRight.setValueFormatter(new DefaultYAxisValueFormatter(0));
                yAxisLeft.setValueFormatter(new DefaultYAxisValueFormatter(0));
                break;
            }
            case 2: {
                holder.title.setText(context.getText(R.string.fuelling_graph_volume_per_month));
                yAxisRight.setValueFormatter(new DefaultYAxisValueFormatter(0));
                yAxisLeft.setValueFormatter(new DefaultYAxisValueFormatter(0));
                break;
            }
            case 3: {
                // The format string receives the currency symbol of the default locale.
                holder.title.setText(String.format(Locale.getDefault(),
                        context.getResources().getString(R.string.fuelling_graph_cost_per_month_string),
                        Currency.getInstance(Locale.getDefault()).getSymbol()));
                yAxisRight.setValueFormatter(new DefaultYAxisValueFormatter(0));
                yAxisLeft.setValueFormatter(new DefaultYAxisValueFormatter(0));
                break;
            }

            case 4: {
                holder.title.setText(String.format(Locale.getDefault(),
                        context.getResources().getString(R.string.fuelling_graph_litre_cost_string),
                        Currency.getInstance(Locale.getDefault()).getSymbol()));
                // Three decimals for this row, compared with none for the other rows.
                yAxisRight.setValueFormatter(new DefaultYAxisValueFormatter(3));
                yAxisLeft.setValueFormatter(new DefaultYAxisValueFormatter(3));
                break;
            }

            default: {
                break;
            }
        }
        holder.chart.invalidate();
        return view;
    }

    /**
     * Caches the chart and title views of an inflated row so that recycled rows avoid
     * findViewById.
     */
    private static class ChartHolder {
        private BarChart chart;
        private AppCompatTextView title;
    }
}
