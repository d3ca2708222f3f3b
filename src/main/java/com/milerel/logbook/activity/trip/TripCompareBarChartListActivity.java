/*
 * Builds one bar chart per trip metric for a list of recent trips, and shows the charts in a list.
 * The trips arrive as a parcelable array extra; onNewIntent turns each trip's start time into an x
 * label, then builds one dataset per chart type in a fixed order. buildBarData reads the shared
 * labels, trips and car list, so those must be filled first: the car list in onCreate and the
 * labels in the loop before any chart is built. With no trips the activity shows a snackbar and
 * finishes.
 */
package com.milerel.logbook.activity.trip;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.trip.RecentTripData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TripCompareBarChartListActivity extends BaseActivity {
    private ListView listView;
    private List<RecentTripData> recentTrips;
    private List<BarData> barDataList;
    private final List<String> labels = new ArrayList<>();
    private List<CarData> carList;


    /**
     * The metrics a chart can plot; which ones are shown and in what order is set in onNewIntent,
     * not by this order.
     */
    public enum ChartType {
        AVG_LOOPER_SCORE,
        TRIP_LOOPER_SCORE,
        CONSUMPTION_L_PER_100KM,
        CONSUMPTION_TOTAL,
        CO2_G_PER_KM,
        CO2_TOTAL,
        AVG_SPEED,
        TOP_SPEED,
        DISTANCE
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuellings_bar_chart_list);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			progressBar = (ProgressBar) findViewById(R.id.actionProgress);
			setProgressVisible(false);

			ActionBar sab = getSupportActionBar();
			if (sab != null) {
				sab.setDisplayHomeAsUpEnabled(true);
				sab.setTitle(this.getText(R.string.main_menuCompare));
			}

		}
        listView = (ListView) findViewById(R.id.barChartList);

        barDataList = new ArrayList<BarData>();

        // The cars are loaded before onNewIntent runs, because the CO2 charts look up each trip's
        // engine type here.
        CarSyncManager carSyncManager = new CarSyncManager();
        carList = carSyncManager.getCars();

        onNewIntent(getIntent());
	}

	@Override
    protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
        if (intent != null) {
            recentTrips = intent.getParcelableArrayListExtra("com.milerel.logbook.recentTripDataArray");
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat tripSdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());

            if (recentTrips != null && ! recentTrips.isEmpty()) {
	            for (RecentTripData recentTrip: recentTrips) {
		            long timestamp = recentTrip.getStartTime();
		            if (timestamp > 0) {
			            // Start times are treated as seconds and scaled to milliseconds. A
			            // non-positive time leaves the calendar unchanged, so that trip reuses the
			            // current time (first trip) or the previous trip's label time.
			            timestamp = timestamp * 1000;
			            calendar.setTimeInMillis(timestamp);
		            }
		            String label = tripSdf.format(calendar.getTime());
		            labels.add(label);
	            }

                // The list shows charts in this order; AVG_LOOPER_SCORE is not added.
                barDataList.add(buildBarData(ChartType.TRIP_LOOPER_SCORE));
                barDataList.add(buildBarData(ChartType.CONSUMPTION_L_PER_100KM));
                barDataList.add(buildBarData(ChartType.CO2_G_PER_KM));
                barDataList.add(buildBarData(ChartType.CONSUMPTION_TOTAL));
                barDataList.add(buildBarData(ChartType.CO2_TOTAL));
                barDataList.add(buildBarData(ChartType.AVG_SPEED));
                barDataList.add(buildBarData(ChartType.TOP_SPEED));
                barDataList.add(buildBarData(ChartType.DISTANCE));

                TripBarChartAdapter tripStackedBarChartAdapter = new TripBarChartAdapter(this, barDataList);
                listView.setAdapter(tripStackedBarChartAdapter);


            } else {
                showSnackbar(findViewById(R.id.rootView), getText(R.string.recent_trips_none_received));
                finish();
            }
        } else {
            showSnackbar(findViewById(R.id.rootView), getText(R.string.recent_trips_none_received));
            finish();
        }
    }

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Returns true for every item, so no menu event passes on to other handlers.
		return true;
	}

    /**
     * Produces one bar per trip, in the order of recentTrips. Bar index i matches the label at the
     * same position in the copied label list.
     */
    private BarData buildBarData(ChartType chartType) {
        List<String> xValues = new ArrayList<String>(labels);

        ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
        int i = 0;

        for (RecentTripData recentTrip: recentTrips) {
            float yVal = 0;
            int engineType = 0;
            switch (chartType) {
                case DISTANCE:
                    yVal = recentTrip.getTripDistance();
                    break;
                case AVG_LOOPER_SCORE:
                    break;
                case TRIP_LOOPER_SCORE:
                    yVal = recentTrip.getLooperScore() * 1.0f;
                    break;
                case AVG_SPEED:
                    yVal = recentTrip.getAvgSpeed();
                    break;
                case TOP_SPEED:
                    yVal = recentTrip.getTopSpeed() * 1.0f;
                    break;
                case CONSUMPTION_L_PER_100KM:
                    yVal = recentTrip.getFuelConsumption();
                    break;
                case CONSUMPTION_TOTAL:
                    yVal = recentTrip.getTotalConsumption();
                    break;
                case CO2_G_PER_KM:
                    float co2FuelCoeff = 0.0f;
                    // If several cars match, the last one wins. With no match the engine type
                    // stays 0, the factor stays 0, and the bar is 0.
                    for (CarData car: carList) {
                        if (recentTrip.getCarId() == car.getId()) {
                            engineType = car.getEngineType();
                        }
                    }
                    // CO2 factor depends on the engine type of the trip's car
                    if (engineType != 0) {
                        switch (engineType) {
                            case 1:
                                co2FuelCoeff = 26.5f;
                                break;
                            default:
                                co2FuelCoeff = 23.2f;
                        }
                    }
                    // Example: consumption 5.0 with engine type 1 gives 5.0 × 26.5 = 132.5; any
                    // other non-zero type uses 23.2.
                    yVal = recentTrip.getFuelConsumption() * co2FuelCoeff;
                    break;
                case CO2_TOTAL:
                    co2FuelCoeff = 0.0f;
                    for (CarData car: carList) {
                        if (recentTrip.getCarId() == car.getId()) {
                            engineType = car.getEngineType();
                        }
                    }
                    if (engineType != 0) {
                            co2FuelCoeff = engineType == 1 ? 2650.0f : 2320.0f;
                    }
                    // Example: total 4.0 with engine type 2 gives 2320 × 4.0 / 1000 = 9.28.
                    yVal = (co2FuelCoeff * recentTrip.getTotalConsumption()) / 1000.f;
                    break;
            }
            yValues.add(new BarEntry(yVal, i));
            i++;
        }

        BarDataSet set1 = new BarDataSet(yValues, "Legend");
        // The chart library takes colour resource ids plus a context, and the bars cycle through
        // these four colours.
        set1.setColors(new int[]{R.color.graphs_green, R.color.graphs_blue, R.color.graphs_red, R.color.graphs_yellow}, getApplicationContext());
        set1.setBarSpacePercent(25f);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setDrawValues(false);
        List<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);

        return new BarData(xValues, dataSets);
    }
}
