/*
 * Drives the main meter screen: five broadcast receivers, registered in onStart and unregistered
 * in onStop, call back into this fragment, which writes speed, RPM, score, fuel consumption,
 * driving behavior, trip odometer, duration and gear ratio values into views looked up once in
 * onActivityCreated. setupMeters configures the charts, sets initialized and then calls
 * refreshMeters, which enables or greys out the meters depending on whether the bound service
 * reports it is running. A gear ratio panel, opened by long-pressing the gear image, lets one gear
 * row at a time be unlocked so the service samples its ratio, and a debug-only panel shows status
 * lines pushed by view-action broadcasts. One Handler runs the speed blink and the auto-hide
 * timers for both panels. Display choices and scores survive recreation through six Bundle keys
 * shared by onSaveInstanceState, writeState, readState and onActivityCreated.
 */
package com.milerel.logbook.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.component.PieChart;
import com.milerel.logbook.activity.component.PieChartBehavior;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.receiver.DrivingStatsReceiver;
import com.milerel.logbook.activity.receiver.FuelConsumptionReceiver;
import com.milerel.logbook.activity.receiver.SpeedReceiver;
import com.milerel.logbook.activity.receiver.TripDurationReceiver;
import com.milerel.logbook.activity.receiver.ViewActionReceiver;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import java.util.Locale;

// the fragment shows the score, speed, RPM, fuel consumption and behavior meters,
// the trip odo and duration, the gear ratios panel and, in debug builds, the nerd panel

public class DefaultFragment extends BaseMeterFragment
        implements
        FuelConsumptionReceiver.FuelConsumptionListener,
        TripDurationReceiver.TripDurationListener,
        DrivingStatsReceiver.DrivingStatsListener,
        SpeedReceiver.SpeedListener,
        ViewActionReceiver.ViewActionListener,
        PieChart.SizeChangedListener {

    /**
     * Single Handler for the blink, ratio panel auto-hide and nerd auto-hide tasks; the
     * no-argument constructor binds it to the looper of the thread that builds the fragment, and
     * onDestroy clears everything queued on it.
     */
    private final Handler handler = new Handler();


    // private class members
    private PieChart speedChart, rpmChart, fuelChart, scoreChart;
    private PieChartBehavior behaviorChart;
    /**
     * Bubble images are passed to applyMeterState together with the matching chart, title and
     * value, so each round meter is enabled or greyed as one unit.
     */
    private ImageView speedBubble, rpmBubble, fuelBubble;
    private TextView speedTitle, rpmTitle, fuelTitle;
    private TextView speedValue, rpmValue, fuelValue;
    private TextView behaviorTitle;
    /**
     * FAB whose clicks go to the host activity; its enabled state follows view action 105.
     */
    private FloatingActionButton splitFab;

    // interactive ratio panel
    private TextView currentRatioValue, gear1RatioValue, gear2RatioValue, gear3RatioValue, gear4RatioValue, gear5RatioValue, gear6RatioValue, gear7RatioValue, gear8RatioValue;
    /**
     * Rows 1 to 8 of the ratio panel; each row's layout, value text, progress bar and image are
     * passed together to setRatioItemState, and rows 5 to 8 are collapsed by updateRatioValues
     * when the car has fewer gears.
     */
    private LinearLayout gear1Layout, gear2Layout, gear3Layout, gear4Layout, gear5Layout, gear6Layout, gear7Layout, gear8Layout;
    private ProgressBar gear1Progress, gear2Progress, gear3Progress, gear4Progress, gear5Progress, gear6Progress, gear7Progress, gear8Progress;
    private ImageView gear1Image, gear2Image, gear3Image, gear4Image, gear5Image, gear6Image, gear7Image, gear8Image;
    /**
     * Container of the ratio panel; its visibility is the panel's open state, read by
     * isRatiosVisible and setRatiosVisible.
     */
    private ScrollView ratiosScroll;

    // nerd panel (debug builds only)
    private LinearLayout nerdLayout;
    /**
     * Five status lines filled by setNerdLine from category 700 broadcasts; the broadcast action
     * number picks the line.
     */
    private TextView nerdBluetoothText, nerdNetworkText, nerdEngineText, nerdDebugText, nerdDebug2Text;

    // small meters
    private ViewGroup upperSmallMeters, lowerSmallMeters;
    /**
     * Gear indicator inside the behavior meter; a long press opens the ratio panel, a click closes
     * it, and it is tinted grey while the meters are disabled.
     */
    private ImageView gearsImage;

    // user preferences
    private boolean showAvgConsumption, showTripScore;
    /**
     * showAvgConsumption picks average over instant fuel and showTripScore picks avgScore over the
     * transaction score; avgScore and userScore keep the last broadcast scores so the score toggle
     * can redraw without waiting; currentCarId is 0 when no car is known, and unlockedRatio is 0
     * when no gear row is unlocked, otherwise the row number 1 to 8.
     */
    private int avgScore, userScore, currentCarId, unlockedRatio;

    // delayed tasks
    private Runnable nerdHideTask, blinkTask, panelHideTask;

    // Time interval formatters
    private final TimeFormatter durationFormatter = new TimeFormatter();


    /**
     * Each receiver is built with this fragment as its listener and forwards its broadcast to the
     * matching callback; they are registered together in onStart and unregistered together in
     * onStop.
     */
    private final SpeedReceiver speedRpmScoreReceiver = new SpeedReceiver(this);
    private final FuelConsumptionReceiver consumptionReceiver = new FuelConsumptionReceiver(this);
    private final DrivingStatsReceiver habitReceiver = new DrivingStatsReceiver(this);
    private final TripDurationReceiver durationOdoReceiver = new TripDurationReceiver(this);
    private final ViewActionReceiver viewActionReceiver = new ViewActionReceiver(this);


    // We have to implement a listener for pie charts size change that will then resize the text
    @Override
    public void onPieSizeChanged(int chartId, int w, int h) {

        // Font size is a fixed fraction of the chart width in pixels, so the number scales with
        // the meter: a 330 px score chart gives 100 px text, a 400 px speed chart also gives 100
        // px (400 / 4), and a 400 px RPM chart gives 80 px. The ids handled here are the ones
        // passed to configure in setupMeters.
        switch (chartId) {

            case R.id.meterScore:

                mainMeterValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, w / 3.3f);
                break;

            case R.id.meterSpeed:

                speedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, w / 4f);
                break;

            case R.id.meterRpm:

                rpmValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, w / 5f);
                break;

            case R.id.meterFuel:

                fuelValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, w / 4.5f);
                // Resizing the fuel meter also resets its text to zero with one decimal in the
                // default locale, so the separator may be a comma; the next consumption broadcast
                // overwrites it.
                fuelValue.setText(String.format(Locale.getDefault(), "%.1f", 0f));
                break;

            default:

                // Any other chart id only logs a warning and no text is resized.
                Logger.logWarning("BUG: incorrect PIE ID");
                break;
        }
    }


    // Broadcast receivers

    // receiver function - called when speed / rpm / score broadcast is received
    @Override
    public void onSpeedUpdate(int actualSpeed, int speedLimit, float batteryVoltage, int rpm, int score, int avgScore, int txnScore) {

        // update speedometer
        if(speedChart != null && speedValue != null) {

            speedChart.setValue(actualSpeed);
            // Removing first keeps at most one blink chain queued: a valid speed stops the
            // blinking, and repeated negative speeds replace the pending run instead of adding
            // another.
            handler.removeCallbacks(blinkTask); // stop any running blink

            // Any value from 0 up is shown as a real speed; -1 or lower switches to the blinking
            // dashes.
            if(actualSpeed > -1) {

                speedValue.setText(wholeFormat.format(actualSpeed));

            } else {

                // negative value - display blinking dashes
                if(blinkTask == null) {

                    // The task is created once and reused, so its on/off flag carries over between
                    // blink episodes.
                    blinkTask = new BlinkTask();
                }

                // The first change appears after one second; BlinkTask then reposts itself every
                // second until the next speed update removes it.
                handler.postDelayed(blinkTask, 1000L);
            }
        }


        // update rpm
        if(rpmChart != null && rpmValue != null) {

            rpmChart.setValue(rpm);
            rpmValue.setText(wholeFormat.format(rpm));
        }


        // update score
        this.avgScore = avgScore;
        // The transaction score is kept as userScore so toggleScoreAverage can switch the shown
        // number immediately.
        this.userScore = txnScore;

        if(scoreChart != null && mainMeterValue != null) {

            scoreChart.setValue(score);
            // The chart arc always gets score, while bubble and text show avgScore when
            // showTripScore is set and txnScore otherwise; for example score 70, avgScore 82,
            // txnScore 65 with showTripScore false puts 65 in the text.
            scoreChart.setBubbleValue(showTripScore ? avgScore : txnScore);
            mainMeterValue.setText(wholeFormat.format(showTripScore ? avgScore : txnScore));
        }
    }

    // receiver function - called when consumption broadcast is received
    @Override
    public void onFuelConsumption(float instant, float avg, float txn, int unit) {

        // isAdded guards the getString call below, which needs the fragment attached to a context.
        if(fuelChart != null && fuelValue != null && isAdded()) {

            fuelChart.setValue(showAvgConsumption ? avg : instant);

            // The shown value is compared with the chart's maximum; if getMaxValue returns 40, an
            // input of 55.2 shows the infinite string while 7.34 is printed through
            // oneDecimalFormat.
            if((showAvgConsumption ? avg : instant) > fuelChart.getMaxValue()) {

                // value exceeds the meter range

                fuelValue.setText(getString(R.string.fuel_consumption_infinite));
            }
            else {

                fuelValue.setText(oneDecimalFormat.format(showAvgConsumption ? avg : instant));
            }
        }
    }

    // receiver function - called when driving stats broadcast is received
    @Override
    public void onDrivingStats(int avgMaxSpeed, int avgSpeed, int currentGear, int impact, int impactMax, int accel, int accelMax, int braking, int brakingMax, int cornering) {

        // safety check
        if(behaviorChart == null) return;


        // show gear and change gear image
        behaviorChart.animateTo(avgSpeed, avgMaxSpeed);

        // Gears 1 to 9 each pick their own drawable; 0, negative values or anything above 9 show
        // the blank image.
        if(gearsImage != null) {

            switch (currentGear) {

                case 1:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_1);
                    break;
                case 2:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_2);
                    break;
                case 3:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_3);
                    break;
                case 4:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_4);
                    break;
                case 5:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_5);
                    break;
                case 6:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_6);
                    break;
                case 7:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_7);
                    break;
                case 8:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_8);
                    break;
                case 9:
                    gearsImage.setImageResource(R.drawable.meter_gears_gear_9);
                    break;
                default:
                    gearsImage.setImageResource(R.drawable.meter_gears_blank);
            }
        }
    }

    // receiver function - called when trip/duration broadcast is received
    @Override
    public void onTripDuration(long duration, float odo, int currentRatio, int carId) {

        // The whole update is skipped while detached because getString is used for the texts.
        if(isAdded()) {

            // update odo
            if(odoValue != null) {

                // Below 10000 the odometer uses the format with decimals and from 10000 up the one
                // without, so 9999.5 and 12345.6 use different strings; odo is passed as a float,
                // so both resource formats must accept a floating value.
                String tripFormat = getString((odo < 10000) ? R.string.trip_odo_float : R.string.trip_odo_float_no_decimals);
                odoValue.setText(String.format(tripFormat, odo));
            }


            // update duration
            if(durationValue != null) {

                durationValue.setText(durationFormatter.formatDuration(duration, false, false));
            }

            // update gear ratio
            if(carId > 0) {

                // A positive carId is remembered for updateRatioValues; zero or negative clears
                // the car and the unlocked row and closes the ratio panel.
                currentCarId = carId;
            }
            else {

                currentCarId = 0;
                // unlockedRatio is cleared before setRatiosVisible(false), so that call cancels
                // sampling on the service but skips the row deselection it would otherwise run.
                unlockedRatio = 0;
                setRatiosVisible(false);
            }

            if(currentCarId > 0) {

                // A negative currentRatio with a row unlocked calls selectRatio with that same
                // row, which toggles it off: sampling is cancelled, stored ratios are reloaded and
                // every row becomes selectable again; updateRatioValues then rereads the stored
                // ratios once more.
                if(currentRatio < 0) {

                    if(unlockedRatio > 0) {

                        selectRatio(unlockedRatio);
                        updateRatioValues();
                    }
                }
                else {

                    // A non-negative currentRatio is the live value: it goes into the
                    // current-ratio line and, if a row is unlocked, into that row too, so the
                    // number being sampled is visible there.
                    if(currentRatioValue != null) {

                        currentRatioValue.setText(String.format(getString(R.string.current_ratio_int), currentRatio));
                    }

                    // Only the unlocked row, 1 to 8, receives the live value; with 0 or any other
                    // number no row text changes.
                    switch (unlockedRatio) {

                        case 1:

                            if(gear1RatioValue != null) {

                                gear1RatioValue.setText(String.format(getString(R.string.gear1_ratio_int), currentRatio));
                            }

                            break;

                        case 2:

                            if(gear2RatioValue != null) {

                                gear2RatioValue.setText(String.format(getString(R.string.gear2_ratio_int), currentRatio));
                            }

                            break;

                        case 3:

                            if(gear3RatioValue != null) {

                                gear3RatioValue.setText(String.format(getString(R.string.gear3_ratio_int), currentRatio));
                            }

                            break;

                        case 4:

                            if(gear4RatioValue != null) {

                                gear4RatioValue.setText(String.format(getString(R.string.gear4_ratio_int), currentRatio));
                            }

                            break;

                        case 5:

                            if(gear5RatioValue != null) {

                                gear5RatioValue.setText(String.format(getString(R.string.gear5_ratio_int), currentRatio));
                            }

                            break;

                        case 6:

                            if(gear6RatioValue != null) {

                                gear6RatioValue.setText(String.format(getString(R.string.gear6_ratio_int), currentRatio));
                            }

                            break;

                        case 7:

                            if(gear7RatioValue != null) {

                                gear7RatioValue.setText(String.format(getString(R.string.gear7_ratio_int), currentRatio));
                            }

                            break;

                        case 8:

                            if(gear8RatioValue != null) {

                                gear8RatioValue.setText(String.format(getString(R.string.gear8_ratio_int), currentRatio));
                            }

                            break;

                        default:

                            break;
                    }
                }
            }
        }
    }

    // receiver function - called when view action broadcast is received
    // category 100: meter view actions (102 refresh, 105 FAB state), category 700: nerd panel lines
    @Override
    public void onViewAction(int category, int action, int stateColor, int extra, String actionText, String extraText) {

        // Categories and actions not handled here are ignored without logging.
        switch (category) {

            case 100:

                switch (action) {

                    case 102:

                        refreshMeters();
                        break;

                    case 105:

                        // The FAB state arrives as text in actionText and is turned into a boolean
                        // by AppUtils.parseBoolean.
                        setFabEnabled(AppUtils.parseBoolean(actionText));
                        break;
                }

                break;

            case 700:

                // For category 700 the action is the line index and stateColor picks the text
                // color through getStateColor.
                setNerdLine(action, actionText, stateColor);
                break;
        }
    }


    // default constructor, required
    public DefaultFragment() {

    }

    /**
     * The inflated view is kept in rootView because every later lookup in onActivityCreated and
     * setupMeters searches under it; attachToRoot is false since the fragment manager adds the
     * view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_default, container, false);
        return rootView;
    }

    // called when containing activity completes its onCreate; we can safely start using references defined in activity layout
    @SuppressLint("CutPasteId")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The restored values are only a starting point: the two display flags are read again from
        // UiSettings further down when a context exists, so for them the persisted settings
        // override the bundle.
        if(savedInstanceState != null) {

            // restore user settings for this screen
            showAvgConsumption = savedInstanceState.getBoolean("default_fragment_show_avg_consumption", showAvgConsumption);
            showTripScore = savedInstanceState.getBoolean("default_fragment_show_current_trip_score", showTripScore);
            avgScore = savedInstanceState.getInt("default_fragment_avg_score", avgScore);
            userScore = savedInstanceState.getInt("default_fragment_user_score", userScore);
            currentCarId = savedInstanceState.getInt("default_fragment_current_car_id", currentCarId);
            unlockedRatio = savedInstanceState.getInt("default_fragment_unlocked_ratio", unlockedRatio);
        }


        // the meters share child ids, so each child is looked up within its meter
        scoreChart = (PieChart) rootView.findViewById(R.id.meterScore).findViewById(R.id.meterPieChart);
        // Every meter container holds children with the same ids, so the container is found first
        // and the child searched inside it; a lookup straight from rootView would return the same
        // child for every meter.
        speedChart = (PieChart) rootView.findViewById(R.id.meterSpeed).findViewById(R.id.meterPieChart);
        rpmChart = (PieChart) rootView.findViewById(R.id.meterRpm).findViewById(R.id.meterPieChart);
        fuelChart = (PieChart) rootView.findViewById(R.id.meterFuel).findViewById(R.id.meterPieChart);
        behaviorChart = (PieChartBehavior) rootView.findViewById(R.id.meterBehavior).findViewById(R.id.meterPieChartBehavior);

        mainMeterValue = (TextView) rootView.findViewById(R.id.meterScore).findViewById(R.id.meterValueText);
        speedValue = (TextView) rootView.findViewById(R.id.meterSpeed).findViewById(R.id.meterValueText);
        rpmValue = (TextView) rootView.findViewById(R.id.meterRpm).findViewById(R.id.meterValueText);
        fuelValue = (TextView) rootView.findViewById(R.id.meterFuel).findViewById(R.id.meterValueText);
        mainMeterTitle = (TextView) rootView.findViewById(R.id.meterScore).findViewById(R.id.meterTitleText);
        speedTitle = (TextView) rootView.findViewById(R.id.meterSpeed).findViewById(R.id.meterTitleText);
        rpmTitle = (TextView) rootView.findViewById(R.id.meterRpm).findViewById(R.id.meterTitleText);
        fuelTitle = (TextView) rootView.findViewById(R.id.meterFuel).findViewById(R.id.meterTitleText);

        behaviorTitle = (TextView) rootView.findViewById(R.id.meterBehavior).findViewById(R.id.meterTitleTextBehavior);

        odoValue = (TextView) rootView.findViewById(R.id.textOdoDefault);
        durationValue = (TextView) rootView.findViewById(R.id.textDurationDefault);
        odoIcon = (ImageView) rootView.findViewById(R.id.imageOdoDefault);
        durationIcon = (ImageView) rootView.findViewById(R.id.imageDurationDefault);


        // gears and ratios panel and other elements
        currentRatioValue = (TextView) rootView.findViewById(R.id.currentRatio);
        gear1RatioValue = (TextView) rootView.findViewById(R.id.ratio1Value);
        gear2RatioValue = (TextView) rootView.findViewById(R.id.ratio2Value);
        gear3RatioValue = (TextView) rootView.findViewById(R.id.ratio3Value);
        gear4RatioValue = (TextView) rootView.findViewById(R.id.ratio4Value);
        gear5RatioValue = (TextView) rootView.findViewById(R.id.ratio5Value);
        gear6RatioValue = (TextView) rootView.findViewById(R.id.ratio6Value);
        gear7RatioValue = (TextView) rootView.findViewById(R.id.ratio7Value);
        gear8RatioValue = (TextView) rootView.findViewById(R.id.ratio8Value);

        ratiosScroll = (ScrollView) rootView.findViewById(R.id.ratiosLayout);

        gear1Layout = (LinearLayout) rootView.findViewById(R.id.ratio1Layout);
        gear2Layout = (LinearLayout) rootView.findViewById(R.id.ratio2Layout);
        gear3Layout = (LinearLayout) rootView.findViewById(R.id.ratio3Layout);
        gear4Layout = (LinearLayout) rootView.findViewById(R.id.ratio4Layout);
        gear5Layout = (LinearLayout) rootView.findViewById(R.id.ratio5Layout);
        gear6Layout = (LinearLayout) rootView.findViewById(R.id.ratio6Layout);
        gear7Layout = (LinearLayout) rootView.findViewById(R.id.ratio7Layout);
        gear8Layout = (LinearLayout) rootView.findViewById(R.id.ratio8Layout);

        gear1Progress = (ProgressBar) rootView.findViewById(R.id.ratio1ProgressBar);
        gear2Progress = (ProgressBar) rootView.findViewById(R.id.ratio2ProgressBar);
        gear3Progress = (ProgressBar) rootView.findViewById(R.id.ratio3ProgressBar);
        gear4Progress = (ProgressBar) rootView.findViewById(R.id.ratio4ProgressBar);
        gear5Progress = (ProgressBar) rootView.findViewById(R.id.ratio5ProgressBar);
        gear6Progress = (ProgressBar) rootView.findViewById(R.id.ratio6ProgressBar);
        gear7Progress = (ProgressBar) rootView.findViewById(R.id.ratio7ProgressBar);
        gear8Progress = (ProgressBar) rootView.findViewById(R.id.ratio8ProgressBar);

        gear1Image = (ImageView) rootView.findViewById(R.id.ratio1Image);
        gear2Image = (ImageView) rootView.findViewById(R.id.ratio2Image);
        gear3Image = (ImageView) rootView.findViewById(R.id.ratio3Image);
        gear4Image = (ImageView) rootView.findViewById(R.id.ratio4Image);
        gear5Image = (ImageView) rootView.findViewById(R.id.ratio5Image);
        gear6Image = (ImageView) rootView.findViewById(R.id.ratio6Image);
        gear7Image = (ImageView) rootView.findViewById(R.id.ratio7Image);
        gear8Image = (ImageView) rootView.findViewById(R.id.ratio8Image);

        // nerd layout items
        nerdBluetoothText = (TextView) rootView.findViewById(R.id.nerdTextBluetooth);
        nerdNetworkText = (TextView) rootView.findViewById(R.id.nerdTextNetwork);
        nerdEngineText = (TextView) rootView.findViewById(R.id.nerdTextEngine);
        nerdDebugText = (TextView) rootView.findViewById(R.id.nerdTextDebug);
        nerdDebug2Text = (TextView) rootView.findViewById(R.id.nerdTextDebug2);

        // meter bubbles
        mainMeterBubble = (ImageView) rootView.findViewById(R.id.meterScore).findViewById(R.id.meterBubble);
        speedBubble = (ImageView) rootView.findViewById(R.id.meterSpeed).findViewById(R.id.meterBubble);
        rpmBubble = (ImageView) rootView.findViewById(R.id.meterRpm).findViewById(R.id.meterBubble);
        fuelBubble = (ImageView) rootView.findViewById(R.id.meterFuel).findViewById(R.id.meterBubble);

        splitFab = (FloatingActionButton) rootView.findViewById(R.id.fabSplit);

        // the activity handles FAB clicks
        if(splitFab != null) {

            // The host activity is cast to View.OnClickListener, so any activity hosting this
            // fragment has to implement that interface or a ClassCastException is thrown here.
            splitFab.setOnClickListener((View.OnClickListener) getActivity());
        }

        // disable the FAB when we get it
        setFabEnabled(false);


        // small meters
        gearsImage = (ImageView) rootView.findViewById(R.id.meterBehavior).findViewById(R.id.meterGearsImage);

        // These two rows receive extra padding in setupMeters derived from the column count.
        upperSmallMeters = (ViewGroup) rootView.findViewById(R.id.smallMeterLayoutUpper);
        lowerSmallMeters = (ViewGroup) rootView.findViewById(R.id.smallMeterLayoutLower);

        // debug builds only - nerd panel
        if (AppConfig.isDebugBuild()) {

            // In other builds nerdLayout stays null, which is why setNerdVisible and isNerdVisible
            // both check the build type before touching it.
            nerdLayout = (LinearLayout) rootView.findViewById(R.id.nerdLayout);
        }


        // special click events
        View fuelLayout = rootView.findViewById(R.id.meterFuel);

        // toggle current vs. average for fuel
        if(fuelLayout != null) {

            // Tapping anywhere on the fuel meter swaps between instant and average consumption.
            fuelLayout.setOnClickListener(new FuelAverageToggleListener());
        }

        // toggle trip vs. all-time for scoring meter
        rootView.findViewById(R.id.meterScore).setOnClickListener(new ScoreAverageToggleListener());

        // show ratios panel on long press of the gear image, hide it on click
        gearsImage.setOnLongClickListener(new RatiosShowListener());
        // gearsImage and the gear row layouts below are used without null checks, so the layout
        // must contain them. RatiosShowListener returns true, so a long press does not also fire
        // this click listener.
        gearsImage.setOnClickListener(new RatiosHideListener());

        // ratio selection
        gear1Layout.setOnClickListener(new RatioClickListener(1));
        // Each row passes its fixed number 1 to 8, which selectRatio compares with unlockedRatio.
        gear2Layout.setOnClickListener(new RatioClickListener(2));
        gear3Layout.setOnClickListener(new RatioClickListener(3));
        gear4Layout.setOnClickListener(new RatioClickListener(4));
        gear5Layout.setOnClickListener(new RatioClickListener(5));
        gear6Layout.setOnClickListener(new RatioClickListener(6));
        gear7Layout.setOnClickListener(new RatioClickListener(7));
        gear8Layout.setOnClickListener(new RatioClickListener(8));


        // user settings
        Context context = getContext();

        if(context != null) {

            // The fuel flag is stored through the keep-screen-on setting and the score flag
            // through the use-metric setting; setFuelTitle and setScoreTitle write those same two
            // settings, so each choice is read back from where it was saved.
            showAvgConsumption = UiSettings.getKeepScreenOn(context);
            showTripScore = UiSettings.getUseMetric(context);
        }

        // logo click shows the nerd panel
        ImageView imageView = (ImageView) rootView.findViewById(R.id.driveLooperLogo);

        if(imageView != null) {

            // Tapping the logo calls setNerdVisible(true), which opens the panel when hidden and
            // closes it when already shown, so repeated taps alternate.
            imageView.setOnClickListener(new NerdLogoListener());
        }

        // draw meters once the layout is ready
        setupMeters();
    }

    @Override
    public void onStart() {

        super.onStart();

        FragmentActivity activity = getActivity();

        // register broadcast receivers
        if(activity != null) {

            // All five receivers require the sender to hold the app's IPC broadcast permission,
            // and the null scheduler delivers them on the main thread, so the callbacks can update
            // views directly.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.milerel.logbook.speedRpmScore");
            intentFilter.addCategory("com.milerel.logbook.speedRpmScoreCat");
            activity.registerReceiver(speedRpmScoreReceiver, intentFilter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

            IntentFilter intentFilterTwo = new IntentFilter();
            intentFilterTwo.addAction("com.milerel.logbook.consumption");
            intentFilterTwo.addCategory("com.milerel.logbook.consumptionCat");
            activity.registerReceiver(consumptionReceiver, intentFilterTwo, "com.milerel.logbook.permission.IPC_BROADCAST", null);

            IntentFilter intentFilterThree = new IntentFilter();
            intentFilterThree.addAction("com.milerel.logbook.habit");
            intentFilterThree.addCategory("com.milerel.logbook.habitCat");
            activity.registerReceiver(habitReceiver, intentFilterThree, "com.milerel.logbook.permission.IPC_BROADCAST", null);

            IntentFilter intentFilterFour = new IntentFilter();
            intentFilterFour.addAction("com.milerel.logbook.durationOdo");
            intentFilterFour.addCategory("com.milerel.logbook.durationOdoCat");
            activity.registerReceiver(durationOdoReceiver, intentFilterFour, "com.milerel.logbook.permission.IPC_BROADCAST", null);

            IntentFilter intentFilterFive = new IntentFilter();
            intentFilterFive.addAction("com.milerel.logbook.viewAction");
            intentFilterFive.addCategory("com.milerel.logbook.viewActionCat");
            activity.registerReceiver(viewActionReceiver, intentFilterFive, "com.milerel.logbook.permission.IPC_BROADCAST", null);
        }
    }

    @Override
    public void onResume() {

        // After the base call the meter state is rechecked on every resume, since the service may
        // have started or stopped while the fragment was in the background.
        super.onResume();

        // show meters
        refreshMeters();
    }

    @Override
    public void onStop() {

        FragmentActivity activity = getActivity();

        if(activity != null) {

            // Unregistering mirrors the registration in onStart; all five receivers are removed so
            // no callback reaches the views after stop.
            activity.unregisterReceiver(speedRpmScoreReceiver);
            activity.unregisterReceiver(consumptionReceiver);
            activity.unregisterReceiver(habitReceiver);
            activity.unregisterReceiver(durationOdoReceiver);
            activity.unregisterReceiver(viewActionReceiver);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {

        // release all delayed tasks
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { // store everything

        // persist user settings between activations
        outState.putBoolean("default_fragment_show_avg_consumption", showAvgConsumption);
        // These six keys must match the ones read in onActivityCreated and readState, or those
        // reads fall back to the current field values.
        outState.putBoolean("default_fragment_show_current_trip_score", showTripScore);
        outState.putInt("default_fragment_avg_score", avgScore);
        outState.putInt("default_fragment_user_score", userScore);
        outState.putInt("default_fragment_current_car_id", currentCarId);
        outState.putInt("default_fragment_unlocked_ratio", unlockedRatio);

        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the same six values into the caller's bundle and returns it; a null bundle is
     * returned as is, with nothing written.
     */
    public Bundle writeState(Bundle currentState) {

        if(currentState != null) {

            // put the state in bundle and pass it to the caller

            currentState.putBoolean("default_fragment_show_avg_consumption", showAvgConsumption);
            currentState.putBoolean("default_fragment_show_current_trip_score", showTripScore);
            currentState.putInt("default_fragment_avg_score", avgScore);
            currentState.putInt("default_fragment_user_score", userScore);
            currentState.putInt("default_fragment_current_car_id", currentCarId);
            currentState.putInt("default_fragment_unlocked_ratio", unlockedRatio);
        }

        return currentState;
    }

    /**
     * Loads the six values from a bundle filled by writeState or onSaveInstanceState; a missing
     * key keeps the current field value and a null bundle changes nothing. Views are not redrawn
     * here; new values appear on the next broadcast or toggle.
     */
    public void readState(Bundle currentState) {

        if(currentState != null) {

            // restore user settings for this screen
            showAvgConsumption = currentState.getBoolean("default_fragment_show_avg_consumption", showAvgConsumption);
            showTripScore = currentState.getBoolean("default_fragment_show_current_trip_score", showTripScore);
            avgScore = currentState.getInt("default_fragment_avg_score", avgScore);
            userScore = currentState.getInt("default_fragment_user_score", userScore);
            currentCarId = currentState.getInt("default_fragment_current_car_id", currentCarId);
            unlockedRatio = currentState.getInt("default_fragment_unlocked_ratio", unlockedRatio);
        }
    }

    // interactive ratios panel
    void setRatiosVisible(boolean isVisible) {

        if(ratiosScroll == null) return;

        // The panel opens only when it is hidden, opening is requested and a car is known; every
        // other combination, including a show request while it is already open, takes the closing
        // branch.
        if(ratiosScroll.getVisibility() != View.VISIBLE && isVisible && currentCarId != 0) {

            updateRatioValues();
            ratiosScroll.setVisibility(View.VISIBLE);
            // Opening starts the three-minute auto-hide; each later row selection restarts it.
            schedulePanelHide();
        }
        else {

            // stop the ratio measurement
            try {

                // Sampling is cancelled whenever the panel closes; if the service call fails, the
                // warning is logged, ServiceBinder is told the connection was lost, and closing
                // still continues.
                ServiceBinder.getService().cancelRatioSampling();
            }
            catch (Exception ex) {

                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }


            // selectRatio with the current row toggles it off, cancelling its sampling and hiding
            // its progress bar; because selectRatio reschedules the auto-hide, cancelPanelHide has
            // to come after it.
            if(unlockedRatio > 0) {

                // deselect the unlocked ratio
                selectRatio(unlockedRatio);
            }

            // cancel the scheduled auto-hide
            cancelPanelHide();
            // INVISIBLE keeps the panel's space in the layout, unlike GONE.
            ratiosScroll.setVisibility(View.INVISIBLE);
        }
    }

    boolean isRatiosVisible() {

        return (ratiosScroll != null && ratiosScroll.getVisibility() == View.VISIBLE);
    }

    // show / hide the nerd panel
    void setNerdVisible(boolean isVisible) {

        // Non-debug builds ignore this call entirely, since nerdLayout is only looked up in debug
        // builds.
        if(AppConfig.isDebugBuild()) {

            // Same toggle pattern as the ratio panel: a show request while already visible hides
            // it.
            if(nerdLayout.getVisibility() != View.VISIBLE && isVisible) {

                nerdLayout.setVisibility(View.VISIBLE);

                // One task instance is reused and any pending run removed before posting, so only
                // one hide is queued at a time.
                if(nerdHideTask == null) { nerdHideTask = new NerdHideTask(); } else { handler.removeCallbacks(nerdHideTask); }
                handler.postDelayed(nerdHideTask, 600_000L); // hide in 10 min
            }
            else {

                // Hiding drops the task so the next show creates a fresh one.
                if(nerdHideTask != null) { handler.removeCallbacks(nerdHideTask); nerdHideTask = null; }
                nerdLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    boolean isNerdVisible() {

        // Checking nerdLayout for null first makes this return false in builds where the panel was
        // never looked up.
        return (nerdLayout != null && AppConfig.isDebugBuild() && nerdLayout.getVisibility() == View.VISIBLE);
    }


    // private methods

    // enable or disable the meters depending on whether the service is running
    private void refreshMeters() {

        // initialized is set at the end of setupMeters, so calls from onResume or a view action
        // before setup do nothing; isAdded keeps the context-dependent work from running while
        // detached.
        if(initialized && isAdded()) {

            boolean isServiceRunning = false;

            try {

                // If the service can't be reached, the exception is logged, the connection marked
                // lost, and isServiceRunning stays false, so the meters are shown disabled.
                isServiceRunning = ServiceBinder.getService().isRunning();
            }
            catch (Exception ex) {

                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }

            if(isServiceRunning) {

                // show meters when the service is running
                enableMeters();

            }
            else {

                // disable meters when the service isn't running
                disableMeters();
            }

        }
    }

    // set a line on nerd panel
    private void setNerdLine(int line, String text, int color) {

        // Line numbers are 0 Bluetooth, 1 engine, 2 network, 3 and 4 debug; 1 and 2 do not follow
        // the field declaration order. Any other index is ignored.
        switch (line) {

            case 0:

                if(nerdBluetoothText != null) {

                    nerdBluetoothText.setText(text);
                    nerdBluetoothText.setTextColor(getStateColor(color));
                    nerdBluetoothText.invalidate();
                }

                break;

            case 1:

                if(nerdEngineText != null) {

                    nerdEngineText.setText(text);
                    nerdEngineText.setTextColor(getStateColor(color));
                    nerdEngineText.invalidate();
                }

                break;

            case 2:

                if(nerdNetworkText != null) {

                    nerdNetworkText.setText(text);
                    nerdNetworkText.setTextColor(getStateColor(color));
                    nerdNetworkText.invalidate();
                }

                break;

            case 3:

                if(nerdDebugText != null) {

                    nerdDebugText.setText(text);
                    nerdDebugText.setTextColor(getStateColor(color));
                    nerdDebugText.invalidate();
                }

                break;

            case 4:

                if(nerdDebug2Text != null) {

                    nerdDebug2Text.setText(text);
                    nerdDebug2Text.setTextColor(getStateColor(color));
                    nerdDebug2Text.invalidate();
                }

                break;
        }
    }

    // set up all the meters on screen - called once on activity create
    private void setupMeters() {

        // updateColumnCount runs first because the padding offsets below are computed from
        // columnCount.
        updateColumnCount();
        FragmentActivity activity = getActivity();


        // tint the meter backgrounds
        if(activity != null) {

            // One light background color is applied to all five meter backgrounds.
            int backgroundColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.looper_meter_background_light);


            // score
            ImageView imageBackground = (ImageView) rootView.findViewById(R.id.meterScore).findViewById(R.id.meterBackground);

            if(imageBackground != null) {

                imageBackground.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.DST );
            }


            // speed
            imageBackground = (ImageView) rootView.findViewById(R.id.meterSpeed).findViewById(R.id.meterBackground);

            if(imageBackground != null) {

                imageBackground.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.DST );
            }


            // rpm
            imageBackground = (ImageView) rootView.findViewById(R.id.meterRpm).findViewById(R.id.meterBackground);

            if(imageBackground != null) {

                imageBackground.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.DST );
            }


            // fuel
            imageBackground = (ImageView) rootView.findViewById(R.id.meterFuel).findViewById(R.id.meterBackground);

            if(imageBackground != null) {

                imageBackground.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.DST );
            }


            // behavior
            imageBackground = (ImageView) rootView.findViewById(R.id.meterBehavior).findViewById(R.id.meterBackgroundBehavior);

            if(imageBackground != null) {

                imageBackground.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.DST );
            }
        }

        // add padding between the small meter rows
        if(upperSmallMeters != null) {

            // Integer division halves the column count, so with columnCount 5 each row gets 2
            // extra pixels on the side facing the other row: the upper row at its bottom, the
            // lower row at its top.
            upperSmallMeters.setPadding(upperSmallMeters.getPaddingLeft(), upperSmallMeters.getPaddingTop(), upperSmallMeters.getPaddingRight(), upperSmallMeters.getPaddingBottom() + columnCount / 2);
        }

        if(lowerSmallMeters != null) {

            lowerSmallMeters.setPadding(lowerSmallMeters.getPaddingLeft(), lowerSmallMeters.getPaddingTop() + (columnCount / 2), lowerSmallMeters.getPaddingRight(), lowerSmallMeters.getPaddingBottom());
        }


        // Texts, font sizes and pie charts

        // score (center chart)
        if(mainMeterTitle != null) {

            // Titles get the full columnCount as extra bottom padding, for example 5 px with five
            // columns.
            mainMeterTitle.setPadding(mainMeterTitle.getPaddingLeft(), mainMeterTitle.getPaddingTop(), mainMeterTitle.getPaddingRight(), mainMeterTitle.getPaddingBottom() + columnCount);
            // setScoreTitle here also writes showTripScore back to the settings, as setFuelTitle
            // does for the fuel flag.
            setScoreTitle(showTripScore);
        }

        if(scoreChart != null) {

            // The chart id passed to configure is the one onPieSizeChanged switches on, and this
            // fragment is the size listener for every chart.
            scoreChart.configure(3, 0.30f, 0.95f, 100f, false, R.id.meterScore, this);
        }


        // FUEL consumption
        if(fuelTitle != null) {

            fuelTitle.setPadding(fuelTitle.getPaddingLeft(), fuelTitle.getPaddingTop(), fuelTitle.getPaddingRight(), fuelTitle.getPaddingBottom() + columnCount);
            setFuelTitle(showAvgConsumption);
        }

        if(fuelChart != null) {

            fuelChart.configure(0, 0.125f, 0.30f, 40f, false, R.id.meterFuel, this);
        }


        // speed
        if(speedTitle != null) {

            speedTitle.setPadding(speedTitle.getPaddingLeft(), speedTitle.getPaddingTop(), speedTitle.getPaddingRight(), speedTitle.getPaddingBottom() + columnCount);
            speedTitle.setText(R.string.looper_meter_title_speed);
        }

        if(speedChart != null) {

            speedChart.configure(1, 0.0f, 1.0f, 160f, true, R.id.meterSpeed, this);
        }


        // RPM
        if(rpmTitle != null) {

            rpmTitle.setPadding(rpmTitle.getPaddingLeft(), rpmTitle.getPaddingTop(), rpmTitle.getPaddingRight(), rpmTitle.getPaddingBottom() + columnCount);
            rpmTitle.setText(R.string.looper_meter_title_rpm);
        }

        if(rpmChart != null) {

            rpmChart.configure(1, 0.0f, 1.0f, 8_000f, true, R.id.meterRpm, this);
        }


        // behavior
        if(behaviorTitle != null) {

            behaviorTitle.setPadding(behaviorTitle.getPaddingLeft(), behaviorTitle.getPaddingTop(), behaviorTitle.getPaddingRight(), behaviorTitle.getPaddingBottom() + columnCount);
            behaviorTitle.setText(R.string.looper_meter_title_behavior);
        }


        // Trip ODO and duration
        if(odoValue != null) {

            // The odometer starts at 0 with the decimal format and the duration at zero until the
            // first broadcast arrives.
            odoValue.setText(String.format(getString(R.string.trip_odo_float), 0f));
        }


        if(durationValue != null) {

            durationValue.setText(durationFormatter.formatDuration(0L, false, false));
        }


        // Setting initialized before refreshMeters lets this call and all later ones take effect.
        initialized = true;

        refreshMeters();
    }

    /**
     * Handles the behavior meter, which has no value text or bubble: chart and title follow
     * meterEnabled, and the gear image tint follows gearEnabled; both callers pass the same value
     * for the two flags.
     */
    private void applyMeterEnabledState(PieChartBehavior pieChartBehavior, TextView textView, boolean meterEnabled, boolean gearEnabled) {

        if (pieChartBehavior != null) {

            pieChartBehavior.setMeterEnabled(meterEnabled);
        }

        if(textView != null)
        {
            textView.setEnabled(meterEnabled);
        }

        updateGearFilter(gearEnabled);

    }

    /**
     * Enabled clears the tint; disabled tints the gear image with the disabled-gear color, skipped
     * when the fragment has no activity.
     */
    private void updateGearFilter(boolean enabled) {

        if(gearsImage != null) {
            if(enabled) {
                gearsImage.clearColorFilter();
            }
            else {
                FragmentActivity activity = getActivity();

                if(activity != null) {

                    gearsImage.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.looper_meter_color_filter_gear_disabled));
                }
            }
        }
    }

    // functions to set meters enabled / disabled

    private void enableMeters() {

        // Enabling covers the four round meters, the behavior meter with its gear image, and the
        // odometer and duration texts and icons.
        applyMeterState(speedChart, speedBubble, speedTitle, speedValue, true);
        applyMeterState(rpmChart, rpmBubble, rpmTitle, rpmValue, true);
        applyMeterState(fuelChart, fuelBubble, fuelTitle, fuelValue, true);
        applyMeterState(scoreChart, mainMeterBubble, mainMeterTitle, mainMeterValue, true);

        applyMeterEnabledState(behaviorChart, behaviorTitle, true, true);

        if(durationValue != null) {

            durationValue.setEnabled(true);
        }

        if(durationIcon != null)  {

            durationIcon.clearColorFilter();
        }

        if(odoValue != null) {

            odoValue.setEnabled(true);
        }

        if(odoIcon != null)  {

            odoIcon.clearColorFilter();
        }
    }

    private void disableMeters() {

        applyMeterState(speedChart, speedBubble, speedTitle, speedValue, false);
        applyMeterState(rpmChart, rpmBubble, rpmTitle, rpmValue, false);
        applyMeterState(fuelChart, fuelBubble, fuelTitle, fuelValue, false);
        applyMeterState(scoreChart, mainMeterBubble, mainMeterTitle, mainMeterValue, false);

        applyMeterEnabledState(behaviorChart, behaviorTitle, false, false);

        // Disabling also closes the ratio panel, which cancels any running ratio sampling on the
        // service.
        setRatiosVisible(false);

        if(durationValue != null) {

            durationValue.setEnabled(false);
        }

        // Icons are tinted with the overcast color only when a context is available.
        if(durationIcon != null && getContext() != null) {

            durationIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.looper_meter_overcast_light_transparency));
        }

        if(odoValue != null) {

            odoValue.setEnabled(false);
        }

        if(odoIcon != null && getContext() != null) {

            odoIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.looper_meter_overcast_light_transparency));
        }
    }


    // interactive panel toggle event handlers

    private void cancelPanelHide() {

        // Removes the pending auto-hide and drops the task; does nothing when no hide is pending.
        if(panelHideTask != null) {

            handler.removeCallbacks(panelHideTask);
            panelHideTask = null;
        }
    }

    private void schedulePanelHide() {

        // 180,000 ms is three minutes; removing before posting keeps a single pending hide, so
        // each call restarts the countdown.
        if(panelHideTask == null) { panelHideTask = new PanelHideTask(); } else { handler.removeCallbacks(panelHideTask); }
        handler.postDelayed(panelHideTask, 180_000L); // hide in 3 mins
    }


    // interactive ratios panel event handlers

    private void setRatioItemState(LinearLayout ratioItem, TextView ratioText, ProgressBar progressBar, ImageView progressImage, int ratioValue, int unlockedRatio, int previousRatio, boolean enabled) {

        // Rows missing their text, progress bar or image are skipped entirely.
        if(ratioText != null && progressBar != null && progressImage != null) {

            // A row stays clickable when all rows are selectable or it is the unlocked one, so
            // while a ratio is unlocked only its own row can be tapped, which toggles it off.
            ratioItem.setClickable(enabled || unlockedRatio == ratioValue);

            // Three looks: the unlocked row in yellow, every row plain when nothing is unlocked,
            // and the others grey with disabled text.
            if(unlockedRatio == ratioValue && !enabled) {

                // current ratio, yellow
                progressImage.setColorFilter(0xFFFFFF00);
                ratioText.setEnabled(true);
            }
            else if(enabled) {

                // all ratios selectable, no filter
                progressImage.clearColorFilter();
                ratioText.setEnabled(true);
            }
            else {

                // unselected, display gray
                Context context = getContext();

                if(context != null) {

                    progressImage.setColorFilter(ContextCompat.getColor(context, R.color.looper_meter_color_filter_meters_disabled));
                    ratioText.setEnabled(false);
                }
            }


            // progress bar
            try {

                // This compares the field, already updated by selectRatio, not the parameter:
                // after unlocking row 3 the field is 3 and row 3 starts sampling; after toggling
                // row 3 off the field is 0, previousRatio is 3, and row 3 cancels sampling,
                // reloads the stored ratios and hides its bar.
                if(this.unlockedRatio == ratioValue) {

                    // selected ratio, start measuring and show progress
                    ServiceBinder.getService().startRatioSampling(this.unlockedRatio);
                    progressBar.setVisibility(View.VISIBLE);
                }
                else if(previousRatio == ratioValue) {

                    // previously selected ratio, stop measuring and reload the stored values
                    ServiceBinder.getService().cancelRatioSampling();
                    updateRatioValues();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception ex) {

                // A failing service call logs a warning, marks the connection lost and leaves the
                // progress bar as it was.
                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }
        }
    }

    /**
     * Toggles a gear row and then restyles all eight rows; for example with nothing unlocked,
     * selectRatio(3) sets unlockedRatio to 3 with enabled false, and a second selectRatio(3) sets
     * it to 0 with enabled true and previousRatio 3.
     */
    private void selectRatio(int unlockedRatio) {

        // restart panel auto-hide
        schedulePanelHide();

        // Saved before the change so the row that was unlocked can stop sampling.
        int previousRatio = this.unlockedRatio;
        boolean enabled = false;

        if(this.unlockedRatio == unlockedRatio) {

            // same ratio selected again, deselect it
            this.unlockedRatio = 0;
            enabled = true;
        }
        else {

            this.unlockedRatio = unlockedRatio;
            // When a new row is unlocked previousRatio becomes 0, which matches no row, so no
            // cancel is sent.
            previousRatio = 0;
        }


        setRatioItemState(gear1Layout, gear1RatioValue, gear1Progress, gear1Image, 1, unlockedRatio, previousRatio, enabled);
        setRatioItemState(gear2Layout, gear2RatioValue, gear2Progress, gear2Image, 2, unlockedRatio, previousRatio, enabled);
        setRatioItemState(gear3Layout, gear3RatioValue, gear3Progress, gear3Image, 3, unlockedRatio, previousRatio, enabled);
        setRatioItemState(gear4Layout, gear4RatioValue, gear4Progress, gear4Image, 4, unlockedRatio, previousRatio, enabled);
        setRatioItemState(gear5Layout, gear5RatioValue, gear5Progress, gear5Image, 5, unlockedRatio, previousRatio, enabled);
        setRatioItemState(gear6Layout, gear6RatioValue, gear6Progress, gear6Image, 6, unlockedRatio, previousRatio, enabled);
        setRatioItemState(gear7Layout, gear7RatioValue, gear7Progress, gear7Image, 7, unlockedRatio, previousRatio, enabled);
        setRatioItemState(gear8Layout, gear8RatioValue, gear8Progress, gear8Image, 8, unlockedRatio, previousRatio, enabled);
    }


    /**
     * Looks the car up by currentCarId through a new CarSyncManager on each call and rewrites the
     * stored ratios; if the lookup returns null, no view changes.
     */
    private void updateRatioValues() {

        // we need the current car to set up ratios panel values
        CarSyncManager carManager = new CarSyncManager();
        CarData carData = carManager.getCar(currentCarId);

        if(carData != null) {

            // set current text to 0
            if(currentRatioValue != null) {

                // The live ratio line is reset to 0 whenever stored values are reloaded.
                currentRatioValue.setText(String.format(getString(R.string.current_ratio_int), 0));
            }


            // set up stored ratios
            if(gear1RatioValue != null) {

                gear1RatioValue.setText(String.format(getString(R.string.gear1_ratio_int), carData.getGear1Ratio()));
            }

            if(gear2RatioValue != null) {

                gear2RatioValue.setText(String.format(getString(R.string.gear2_ratio_int), carData.getGear2Ratio()));
            }

            if(gear3RatioValue != null) {

                gear3RatioValue.setText(String.format(getString(R.string.gear3_ratio_int), carData.getGear3Ratio()));
            }

            if(gear4RatioValue != null) {

                gear4RatioValue.setText(String.format(getString(R.string.gear4_ratio_int), carData.getGear4Ratio()));
            }


            // Rows 5 to 8 depend on the car's maximum gear: with maxGear 6, rows 5 and 6 are shown
            // with their stored ratios and rows 7 and 8 are set to GONE, collapsing their space.
            int maxGear = carData.getMaxGear();


            // hide unused ratios
            if(maxGear < 5) {

                if(gear5Layout != null) {

                    gear5Layout.setVisibility(View.GONE);
                }
            }
            else {

                if(gear5Layout != null) {

                    gear5Layout.setVisibility(View.VISIBLE);
                }

                if(gear5RatioValue != null) {

                    gear5RatioValue.setText(String.format(getString(R.string.gear5_ratio_int), carData.getGear5Ratio()));
                }
            }

            if(maxGear < 6) {

                if(gear6Layout != null) {

                    gear6Layout.setVisibility(View.GONE);
                }
            }
            else {

                if(gear6Layout != null) {

                    gear6Layout.setVisibility(View.VISIBLE);
                }

                if(gear6RatioValue != null) {

                    gear6RatioValue.setText(String.format(getString(R.string.gear6_ratio_int), carData.getGear6Ratio()));
                }
            }

            if(maxGear < 7) {

                if(gear7Layout != null) {

                    gear7Layout.setVisibility(View.GONE);
                }
            }
            else {

                if(gear7Layout != null) {

                    gear7Layout.setVisibility(View.VISIBLE);
                }

                if(gear7RatioValue != null) {

                    gear7RatioValue.setText(String.format(getString(R.string.gear7_ratio_int), carData.getGear7Ratio()));
                }
            }

            if(maxGear < 8) {

                if(gear8Layout != null) {

                    gear8Layout.setVisibility(View.GONE);
                }
            }
            else {

                if(gear8Layout != null) {

                    gear8Layout.setVisibility(View.VISIBLE);
                }

                if(gear8RatioValue != null) {

                    gear8RatioValue.setText(String.format(getString(R.string.gear8_ratio_int), carData.getGear8Ratio()));
                }
            }
        }
    }

    /**
     * Maps a state code to a text color: 1 gives green and any other positive value red; 0,
     * negative values or a missing activity fall through to the theme color.
     */
    private int getStateColor(int stateColor) {

        FragmentActivity activity = getActivity();

        if(stateColor > 0 && activity != null) {

            Context c = activity.getApplicationContext();

            if(stateColor == 1) {

                return ContextCompat.getColor(c, R.color.looper_green);
            }
            else {

                return ContextCompat.getColor(c, R.color.looper_red);
            }
        }


        // otherwise white in night mode, black in day mode
        int themeColor = Configuration.UI_MODE_NIGHT_NO;

        // If reading the configuration fails, the warning is logged and the day-mode default
        // stays, giving black.
        try {

            if(getContext() != null) {

                themeColor = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            }
        }
        catch (Exception ex) {

            Logger.logWarning("Exception: " + ex.getMessage());
        }

        // Both results are fully opaque ARGB values.
        return themeColor == Configuration.UI_MODE_NIGHT_YES ? 0xffffffff : 0xff000000;
    }

    /**
     * Only the title changes here; the meter value switches on the next consumption broadcast,
     * which reads showAvgConsumption.
     */
    private void toggleFuelAverage() {

        // toggle between current and average fuel consumption
        showAvgConsumption = !showAvgConsumption;
        setFuelTitle(showAvgConsumption);
    }

    /**
     * Sets the fuel title for the chosen mode and saves the choice through the keep-screen-on
     * setting, which onActivityCreated reads back as showAvgConsumption.
     */
    private void setFuelTitle(boolean avgText) {

        fuelTitle.setText(avgText ? R.string.looper_meter_title_fuel_title_avg : R.string.looper_meter_title_fuel_title);

        // persist the selection
        Context context = getContext();

        if(context != null) {

            UiSettings.setKeepScreenOn(context, avgText);
        }
    }


    /**
     * Unlike the fuel toggle, the score redraws at once from avgScore and userScore kept by
     * onSpeedUpdate.
     */
    private void toggleScoreAverage() {

        // toggle between trip and all-time score
        showTripScore = !showTripScore;
        setScoreTitle(showTripScore);

        if(scoreChart != null && mainMeterValue != null) {

            scoreChart.setBubbleValue(showTripScore ? avgScore : userScore);
            mainMeterValue.setText(wholeFormat.format(showTripScore ? avgScore : userScore));
        }
    }

    /**
     * Sets the score title and saves the flag through the use-metric setting, which
     * onActivityCreated reads back as showTripScore.
     */
    private void setScoreTitle(boolean tripScore) {

        // title shows trip or all-time score
        mainMeterTitle.setText(tripScore ? R.string.looper_meter_title_score_trip : R.string.looper_meter_title_score_all_time);

        // persist the selection
        Context context = getContext();

        if(context != null) {

            UiSettings.setUseMetric(context, tripScore);
        }
    }


    /**
     * Does nothing when the FAB or the context is missing or the fragment is detached.
     */
    private void setFabEnabled(boolean enabled) {

        if(splitFab != null && getContext() != null && isAdded()) {

            splitFab.setEnabled(enabled);

            // first set main accent color
            splitFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), enabled ? R.color.color_accent : R.color.fab_inactive_color)));

            // set inner icon opacity
            splitFab.setImageAlpha(enabled ? 0xFF : 0x40);
        }
    }


    // interactive event classes

    // timers

    private class PanelHideTask implements Runnable {

        /**
         * Posted by schedulePanelHide; closing through setRatiosVisible also cancels sampling and
         * deselects any unlocked row.
         */
        @Override
        public void run() {

            setRatiosVisible(false);
        }
    }

    private class NerdHideTask implements Runnable {

        /**
         * Posted by setNerdVisible ten minutes after the panel opens.
         */
        @Override
        public void run() {

            setNerdVisible(false);
        }
    }

    private class BlinkTask implements Runnable {

        /**
         * blinkOn starts false, so the first run shows dashes and the next clears the text;
         * speedValue is not checked here because onSpeedUpdate only posts the task when speedValue
         * exists.
         */
        private boolean blinkOn;

        @Override
        public void run() {

            if(blinkOn) {

                speedValue.setText("");
            }
            else {

                speedValue.setText("--");
            }

            blinkOn = !blinkOn;
            // Reposting keeps the blink going; onSpeedUpdate and onDestroy are the places that
            // remove it.
            handler.postDelayed(blinkTask, 1_000L);
        }
    }

    private class RatiosHideListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            setRatiosVisible(false);
        }
    }

    private class RatiosShowListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {

            setRatiosVisible(true);
            // Returning true consumes the long press so the click listener does not also close the
            // panel; a long press while the panel is open takes the closing branch of
            // setRatiosVisible.
            return true;
        }
    }

    private class RatioClickListener implements View.OnClickListener {

        private final int ratioIndex;

        RatioClickListener(int ratioIndex) {

            this.ratioIndex = ratioIndex;
        }

        @Override
        public void onClick(View v) {

            // Rows are built only with 1 to 8 in onActivityCreated; the exception rejects any
            // other index before selectRatio sees it.
            if(this.ratioIndex < 1 || this.ratioIndex > 8) throw new IllegalArgumentException("Parameter must be 1 - 8");

            selectRatio(this.ratioIndex);
        }
    }

    private class NerdLogoListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            setNerdVisible(true);
        }
    }

    private class FuelAverageToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            toggleFuelAverage();
        }
    }

    private class ScoreAverageToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            toggleScoreAverage();
        }
    }
}
