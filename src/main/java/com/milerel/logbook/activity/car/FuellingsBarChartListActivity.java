package com.milerel.logbook.activity.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * FuellingsBarChartListActivity is responsible for displaying bar charts for car fuelling data.
 * It creates charts that show fuelling stats like consumption, CO2, total volume, total cost
 * and the cost/litre.
 * It handles setting up each chart's different data items, like the colours and axis of it.
 */
public class FuellingsBarChartListActivity extends BaseActivity {

    /** Provides the reference to the ListView that we put our bar charts on */
    private ListView barChartListView;

    /** List containing the bar chart data... One for each type of bar chart */
    private List<BarData> barDataList;

    /** The list of car fuelling data we received for all months of the current, prev and years ago */
    private List<FuellingData> fuellings;

    /** The list of the short month names (12) that will act as the labels for the bar charts */
    private final List<String> monthLabels = new ArrayList<>();

    /** The list of the current year months (if there's no fuelling data, the properties will give a value of zero) */
    private final List<FuellingData> currentYearMonths = new ArrayList<>();

    /** Calendar years ago months (if there's no fuelling data, the properties will give a value of zero) */
    private final List<FuellingData> twoYearsAgoMonths = new ArrayList<>();

    /**
     * Previous calendar year months (if there's no fuelling data, the properties will give a value of zero)
     * This is used to help calculate the fuel consumption at the start of a year
     */
    private final List<FuellingData> previousYearMonths = new ArrayList<>();

    /**
     * Each value builds one chart. barDataList receives them in the order of the buildBarData
     * calls, not in enum order.
     */
    public enum ChartMetric {
        CONSUMPTION_L_PER_100KM,
        CO2_G_PER_KM,
        TOTAL_VOLUME,
        TOTAL_COST,
        LITRE_COST
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuellings_bar_chart_list);

        Toolbar toolbar = findViewById(R.id.actionToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            progressBar = findViewById(R.id.actionProgress);
            setProgressVisible(false);

            //This activity must have a home button from the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getText(R.string.fuelling_statistics_title));
            }
        }

        barChartListView = findViewById(R.id.barChartList);
        barDataList = new ArrayList<>();

        //Let's set up the calendar and the SimpleDateFormatter to write the short names of the months
        Calendar monthCalendar = Calendar.getInstance();
        // "LLL" is the stand-alone short month name, the form used for a label without a day.
        SimpleDateFormat sdf = new SimpleDateFormat("LLL", Locale.getDefault());
        for (int i = 0; i <= 11; i++) {
            // The day is set to 1 so that when today is, for example, the 31st, moving to a
            // shorter month does not roll over into the next one.
            monthCalendar.set(monthCalendar.get(Calendar.YEAR), i, 1);
            String shortMonth = sdf.format(monthCalendar.getTime());
            // The label is cut to at most three characters below, so any longer short name is
            // shortened.
            if (AppUtils.isNullOrEmpty(shortMonth)) {
                // The fallback label is the month number, e.g. index 8 gives "9".
                shortMonth = String.valueOf(i + 1);
            }

            //Add the short month i.e. Sep to monthLabels
            monthLabels.add(shortMonth.substring(0, Math.min(3, shortMonth.length())));
        }
        // Routing the launch intent through onNewIntent keeps the first launch and later intents
        // on one path.
        onNewIntent(getIntent());
    }

    /**
     * Handles what information we display in the bar charts and the values of the charts' entries
     * @param intent An intent containing the information needed to display the summaries
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Calendar currentCalendar = Calendar.getInstance();

        if (intent != null) {
            // A missing carId extra gives 0, so only fuellings whose car id parses to 0 would be
            // charted.
            int carId = intent.getIntExtra("com.milerel.logbook.carId", 0);
            // A missing engineType extra gives 0, which sets the CO2 factor to 0 and makes that
            // chart all zeros.
            int engineType = intent.getIntExtra("com.milerel.logbook.engineType", 0);

            fuellings = intent.getParcelableArrayListExtra("com.milerel.logbook.fuellingDataArray");
            // Grouping must run before buildBarData, which reads months 0 to 11 of each year list.
            if (fuellings != null && !fuellings.isEmpty()) {
                //First we'll break down the fuellings into different months (current, previous and two years ago)
                //All references to month or months from here on in are to the month's index and not
                //the calendar name of the months, any reference to an actual month will be pointed out as
                //a short month label
                groupFuellingsByMonth(
                    currentCalendar.get(Calendar.YEAR),
                    currentCalendar.get(Calendar.YEAR) - 1,
                    currentCalendar.get(Calendar.YEAR) - 2);

                // --> Litres per 100km
                barDataList.add(buildBarData(ChartMetric.CONSUMPTION_L_PER_100KM, carId, engineType));
                // --> CO2 in grams per kilometer
                barDataList.add(buildBarData(ChartMetric.CO2_G_PER_KM, carId, engineType));
                // --> Total Volume
                barDataList.add(buildBarData(ChartMetric.TOTAL_VOLUME, carId, engineType));
                // --> Total Cost
                barDataList.add(buildBarData(ChartMetric.TOTAL_COST, carId, engineType));
                // --> Litre Cost
                barDataList.add(buildBarData(ChartMetric.LITRE_COST, carId, engineType));

                //Let's associate the barDataList that contains all of a car's fuelling data info that we need into the adapter
                FuellingGraphAdapter fuellingsGraphAdapter = new FuellingGraphAdapter(this, barDataList);
                // The order of the buildBarData calls above is the order in which the charts are
                // handed to the adapter.
                barChartListView.setAdapter(fuellingsGraphAdapter);
            }
            else {
                //If we have 0 fuellings then we show a snackbar and finish this activity
                String licensePlate = "";
                CarSyncManager carSyncManager = new CarSyncManager();
                List<CarData> carList = carSyncManager.getCars();
                // If several cars share the id, the last one's license plate is used. If none
                // match, the generic message is shown.
                for (CarData c : carList) {
                    if (c.getId() == carId)
                        licensePlate = c.getPlateNumber();
                }

                showSnackbar(
                    findViewById(R.id.rootView),
                    (AppUtils.isNullOrEmpty(licensePlate) ? getText(R.string.fuellings_none_received) : String.format(getString(R.string.fuellings_none_received_string), licensePlate)));
                // The activity finishes right after the snackbar whenever no fuellings arrived.
                finish();
            }
        }
        else {
            // A null intent is treated the same as an empty fuelling list, but without a license
            // plate lookup.
            showSnackbar(findViewById(R.id.rootView), getText(R.string.fuellings_none_received));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }

    /**
     * Breaks down the car fuelling data we've received into different calendar months and groups them
     * by year.
     */
    private void groupFuellingsByMonth(int currentYear, int previousYear, int twoYearsAgo) {
        // Only the three given years are kept, and fuellings from any other year are dropped.
        List<FuellingData> groupedFuellings = new ArrayList<>();
        List<FuellingData> monthGroupedFuellings = new ArrayList<>();

        //Current Year
        for (FuellingData f : fuellings) {
            if (f.getYear() == currentYear) {
                groupedFuellings.add(f);
            }
        }

        //Let's make sure that we have 12 FuellingData added to monthGroupedFuellings and that
        //this list is indexed from 0 to 11
        int monthIndex = 0;
        // Each year list always gets exactly 12 items, one per month index 0 to 11, even when no
        // fuellings fall in them. getMonth() must therefore be zero-based like Calendar.MONTH.
        for (int i = 0; i <= 11; i++) {
            FuellingData monthFuellings = new FuellingData();
            for (FuellingData f : groupedFuellings) {
                if (f.getMonth() == i) {
                    // All fuellings of a month are merged into one FuellingData.
                    monthFuellings.merge(f);
                }
            }

            monthGroupedFuellings.add(monthFuellings);
        }

        // These lists are appended to, not replaced, and buildBarData reads only indices 0 to 11.
        currentYearMonths.addAll(monthGroupedFuellings);
        groupedFuellings.clear();
        monthGroupedFuellings.clear();

        //Previous Year
        for (FuellingData f : fuellings) {
            if (f.getYear() == previousYear) {
                groupedFuellings.add(f);
            }
        }

        //Let's make sure that we have 12 FuellingData added to monthGroupedFuellings and that
        //this list is indexed from 0 to 11
        for (int i = 0; i <= 11; i++) {
            FuellingData monthFuellings = new FuellingData();
            for (FuellingData f : groupedFuellings) {
                if (f.getMonth() == i) {
                    monthFuellings.merge(f);
                }
            }

            monthGroupedFuellings.add(monthFuellings);
        }

        previousYearMonths.addAll(monthGroupedFuellings);
        groupedFuellings.clear();
        monthGroupedFuellings.clear();

        //Two Years Ago
        for (FuellingData f : fuellings) {
            if (f.getYear() == twoYearsAgo) {
                groupedFuellings.add(f);
            }
        }

        // monthIndex is still 0 here, so this year also gets all 12 months.
        for (int i = monthIndex; i <= 11; i++) {
            FuellingData monthFuellings = new FuellingData();
            for (FuellingData f : groupedFuellings) {
                if (f.getMonth() == i) {
                    monthFuellings.merge(f);
                }
            }

            monthGroupedFuellings.add(monthFuellings);
        }

        twoYearsAgoMonths.addAll(monthGroupedFuellings);
        groupedFuellings.clear();
        monthGroupedFuellings.clear();

        /*
         * At this stage we have 3 lists of 12 month items added to currentYearMonths, previousYearMonths and twoYearsAgoMonths
         * currentYearMonths (month index 0 to 11) represents the months in the current year eg: January of current year (index 0) to December of current year (index 11)
         * previousYearMonths and twoYearsAgoMonths hold the months of the previous year and of two years ago in the same way
         *
         * Months without fuellings are empty FuellingData items, their properties will be used in constructing the bar charts
         */
    }

    /**
     * For a chosen statistic, BarData entries will be created and set for each 12 months of 3 different years
     * for that particular statistic
     * @param chartMetric One of 5 statistics to show on the chart
     * @return A BarData graph item that the adapter will use for links to the particular bar chart to be drawn
     */
    private BarData buildBarData(ChartMetric chartMetric, int carId, int engineType) {

        List<String> xVals = new ArrayList<>(monthLabels);

        //Bar values for the current year (up to 12 entries for the 12 months with label indices 0-11)
        List<BarEntry> yValsCurrentYear = new ArrayList<>();

        BarEntry barEntry;
        float yValue;

        for (int i = 0; i <= 11; i++) {
            // A month gets a bar only when its grouped item's car id parses to carId. Other months
            // are left out of the data set rather than drawn as zero.
            if (AppUtils.parseInt(currentYearMonths.get(i).getCarId()) == carId) {
                yValue = 0.0f;
                switch (chartMetric) {
                    case CONSUMPTION_L_PER_100KM:
                        // The previous year's months are passed so that the lookback for early
                        // months can continue into the year before.
                        yValue = calculateConsumption(currentYearMonths, previousYearMonths, carId, i);
                        break;
                    case CO2_G_PER_KM:
                        //CO2 exhaust in grams / kilometre per litre / 100km: 26.5 for engine type 1,
                        //23.2 for the other engine types and none for engine type 0
                        float multiplier;
                        switch (engineType) {
                            case 0:
                                multiplier = 0.0f;
                                break;
                            case 1:
                                multiplier = 26.5f;
                                break;
                            default:
                                multiplier = 23.2f;
                                break;
                        }

                        // Consumption times the engine factor gives grams per kilometre, e.g. 7.5
                        // L/100km * 23.2 = 174 g/km. A consumption of 0 (no full-tank pair) also
                        // gives a CO2 bar of 0.
                        yValue = multiplier * calculateConsumption(currentYearMonths, previousYearMonths, carId, i);
                        break;
                    case TOTAL_VOLUME:
                        yValue = currentYearMonths.get(i).getTotalLitres();
                        break;
                    case TOTAL_COST:
                        yValue = currentYearMonths.get(i).getTotalCost();
                        break;
                    case LITRE_COST:
                        // For a month with zero volume, this float division gives NaN or infinity
                        // rather than throwing.
                        yValue = currentYearMonths.get(i).getTotalCost() / currentYearMonths.get(i).getTotalLitres();
                        break;
                }

                // The month index is kept as the x index, so bars stay under their month label
                // even when months are skipped.
                barEntry = new BarEntry(yValue, i);
                yValsCurrentYear.add(barEntry);
            }
        }

        //Bar values for the previous year (up to 12 entries for the 12 months)
        List<BarEntry> yValsPreviousYear = new ArrayList<>();
        for (int i = 0; i <= 11; i++) {
            if (AppUtils.parseInt(previousYearMonths.get(i).getCarId()) == carId) {
                yValue = 0.0f;
                switch (chartMetric) {
                    case CONSUMPTION_L_PER_100KM:
                        // No earlier-year data is passed here, so early months with no earlier
                        // full tank in the same year show 0.
                        yValue = calculateConsumption(previousYearMonths, null, carId, i);
                        break;
                    case CO2_G_PER_KM:
                        float multiplier;
                        switch (engineType) {
                            case 0:
                                multiplier = 0.0f;
                                break;
                            case 1:
                                multiplier = 26.5f;
                                break;
                            default:
                                multiplier = 23.2f;
                                break;
                        }

                        yValue = multiplier * calculateConsumption(previousYearMonths, null, carId, i);
                        break;
                    case TOTAL_VOLUME:
                        yValue = previousYearMonths.get(i).getTotalLitres();
                        break;
                    case TOTAL_COST:
                        yValue = previousYearMonths.get(i).getTotalCost();
                        break;
                    case LITRE_COST:
                        yValue = previousYearMonths.get(i).getTotalCost() / previousYearMonths.get(i).getTotalLitres();
                        break;
                }

                barEntry = new BarEntry(yValue, i);
                yValsPreviousYear.add(barEntry);
            }
        }

        //Bar values for the years ago (up to 12 entries for the 12 months)
        List<BarEntry> yValsTwoYearsAgo = new ArrayList<>();
        for (int i = 0; i <= 11; i++) {
            if (AppUtils.parseInt(twoYearsAgoMonths.get(i).getCarId()) == carId) {
                yValue = 0.0f;
                switch (chartMetric) {
                    case CONSUMPTION_L_PER_100KM:
                        yValue = calculateConsumption(twoYearsAgoMonths, null, carId, i);
                        break;
                    case CO2_G_PER_KM:
                        float multiplier;
                        switch (engineType) {
                            case 0:
                                multiplier = 0.0f;
                                break;
                            case 1:
                                multiplier = 26.5f;
                                break;
                            default:
                                multiplier = 23.2f;
                                break;
                        }

                        yValue = multiplier * calculateConsumption(twoYearsAgoMonths, null, carId, i);
                        break;
                    case TOTAL_VOLUME:
                        yValue = twoYearsAgoMonths.get(i).getTotalLitres();
                        break;
                    case TOTAL_COST:
                        yValue = twoYearsAgoMonths.get(i).getTotalCost();
                        break;
                    case LITRE_COST:
                        yValue = twoYearsAgoMonths.get(i).getTotalCost() / twoYearsAgoMonths.get(i).getTotalLitres();
                        break;
                }

                barEntry = new BarEntry(yValue, i);
                yValsTwoYearsAgo.add(barEntry);
            }
        }

        Calendar currentCalendar = Calendar.getInstance();
        // The legend label is the year number taken when the chart is built.
        BarDataSet currentYearBars = new BarDataSet(yValsCurrentYear, String.valueOf(currentCalendar.get(Calendar.YEAR)));
        currentYearBars.setColor(ContextCompat.getColor(this, R.color.graphs_green));

        BarDataSet previousYearBars = new BarDataSet(yValsPreviousYear, String.valueOf(currentCalendar.get(Calendar.YEAR) - 1));
        previousYearBars.setColor(ContextCompat.getColor(this, R.color.graphs_red));

        BarDataSet yearsAgoBars = new BarDataSet(yValsTwoYearsAgo, String.valueOf(currentCalendar.get(Calendar.YEAR) - 2));
        yearsAgoBars.setColor(ContextCompat.getColor(this, R.color.graphs_blue));

        //Formatting of the bars
        currentYearBars.setBarSpacePercent(25f);
        previousYearBars.setBarSpacePercent(25f);
        yearsAgoBars.setBarSpacePercent(25f);

        currentYearBars.setAxisDependency(YAxis.AxisDependency.LEFT);
        previousYearBars.setAxisDependency(YAxis.AxisDependency.LEFT);
        yearsAgoBars.setAxisDependency(YAxis.AxisDependency.LEFT);

        List<IBarDataSet> dataSets = new ArrayList<>();
        // The data set order fixes the order of the years within each month group: current,
        // previous, then two years ago.
        dataSets.add(currentYearBars);
        dataSets.add(previousYearBars);
        dataSets.add(yearsAgoBars);

        BarData data = new BarData(xVals, dataSets);
        // Values are not printed on the bars.
        data.setDrawValues(false);

        return data;
    }

    /**
     * Calculates a car's fuel consumption (litres per 100 km) for a particular month from the odometer
     * value of the month's full tank and of the last earlier full tank, adding the litres of the partial
     * tanks in between.
     * @param fuellings FuellingData (month) data of a chosen car sent to the Activity
     * @param previousFuellings Stored fuelling data of the same car as it was for the previous year
     * @param index The index of month that we're referencing, aka Jan would have an index of 0 and Dec would have an index of 11
     * @return The consumption, or 0 if it cannot be calculated
     */
    private float calculateConsumption(List<FuellingData> fuellings, List<FuellingData> previousFuellings, int carId, int index) {

        FuellingData currentMonthFuelling = null;
        FuellingData previousMonthFuelling = null;

        float thisMonthLitres = 0.0f;
        Float currentOdoValue = 0.0f;
        Float previousFullTankOdo = 0.0f;
        boolean currentMonthFullTank = false;
        boolean previousMonthFullTank = false;

        //Let's look through the available info we have in fuellings to initialize all necessary values to calculate consumption
        if (!(fuellings == null || fuellings.isEmpty())) {
            // The grouped lists hold one item per month, so at most one entry matches here.
            for (FuellingData f : fuellings) {
                if (f.getMonth() == index && AppUtils.parseInt(f.getCarId()) == carId) {
                    currentMonthFuelling = f;
                    currentOdoValue = currentMonthFuelling.getMileage();
                    // Litres start with this month's own fill, and partial fills found in the
                    // lookback are added to it.
                    thisMonthLitres = currentMonthFuelling.getTotalLitres();
                    currentMonthFullTank = currentMonthFuelling.isFullTank();

                    //Only the first matching entry is used
                    break;
                }
            }
        }

        //In calculating previousFullTankOdo, we need to sum all of the fuelling data (per month) by looking back
        //at previous months in fuellings. If the fuelling data is not from the same carId or the fuelling data is
        //not a full tank, we keep on looking back at the previous months until we get to a previous month's fuel tank
        //that is full. We look back at most 12 months.
        for (int i = 1; i <= 12; i++) {
            // Stop at the first earlier full tank, because the partial months before it have
            // already been added to the litres.
            if (previousMonthFullTank)
                break;

            //Months before January are looked up in the previous year's fuelling data
            if (!(fuellings == null || fuellings.isEmpty()) && index - i >= 0) {
                for (FuellingData f : fuellings) {
                    //Make sure before we extend this loop, that the values we hold on to are from the right carId
                    if (f.getMonth() == index - i && AppUtils.parseInt(f.getCarId()) == carId) {
                        previousMonthFuelling = f;
                        // Each earlier month that is found overwrites the odometer, so this ends
                        // as the reading of the full tank that stopped the loop.
                        previousFullTankOdo = previousMonthFuelling.getMileage();
                        previousMonthFullTank = previousMonthFuelling.isFullTank();

                        //If this previous month does not have a full tank we need to include the litres from it
                        //we do this so that the calculation takes into account fuel added in partial tanks
                        if (!previousMonthFullTank)
                            thisMonthLitres += previousMonthFuelling.getTotalLitres();

                        break;
                    }
                }
            }//Extending the loop into the previous year once we go back past January
            else if (!(fuellings == null || fuellings.isEmpty()) && !(previousFuellings == null || previousFuellings.isEmpty())) {
                //In the year before, the previousMonth index for calling previousFuellings will be fuellings index: -1 = previousFuellings index: 11, -2 = 10, -3 = 9 etc
                int previousMonth = 12 + index - i;
                for (FuellingData f : previousFuellings) {
                    if (f.getMonth() == previousMonth && AppUtils.parseInt(f.getCarId()) == carId) {
                        previousMonthFuelling = f;
                        previousFullTankOdo = previousMonthFuelling.getMileage();
                        previousMonthFullTank = previousMonthFuelling.isFullTank();

                        if (!previousMonthFullTank)
                            thisMonthLitres += previousMonthFuelling.getTotalLitres();

                        break;
                    }
                }
            }
        }

        //If previousFullTankOdo == 0 or if the totalLitres == 0, it means that there were no tanks found
        //with which we can calculate a driving consumption. We'll just display a 0 for these cases
        float consumption = 0.0f;
        // A value is produced only when both ends are full tanks with positive odometers and some
        // litres. A partial fill in the month itself, or no full tank within the lookback, yields
        // 0.
        if (currentMonthFuelling != null && previousMonthFuelling != null &&
            currentMonthFullTank && previousMonthFullTank &&
            thisMonthLitres > 0 && currentOdoValue > 0 && previousFullTankOdo > 0) {
            // Litres cover this month's fill plus every partial fill back to the earlier full
            // tank, spread over the kilometres between the two full tanks. Example: March full
            // tank of 40 L at 12,000 km, February partial of 20 L, January full tank at 11,200 km
            // gives 100 * 60 / 800 = 7.5 L/100km.
            consumption = (100 * thisMonthLitres) / (currentOdoValue - previousFullTankOdo);
        }

        return consumption;
    }
}
