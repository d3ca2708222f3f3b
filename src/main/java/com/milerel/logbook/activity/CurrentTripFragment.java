/*
 * Shows the running trip by listening for six kinds of broadcasts (speed, fuel, driving habits,
 * duration, trip times and view actions) and passing the values it uses to update methods of the
 * trip fragment it extends. The receivers are registered in onStart and removed in onStop, so
 * updates arrive only while the fragment is started. On resume, and on one view action, it asks
 * the bound service whether the network is connected and enables or disables the meter to match.
 * Any exception from the service is logged and reported to ServiceBinder.onConnectionLost.
 */
package com.milerel.logbook.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.receiver.DrivingStatsReceiver;
import com.milerel.logbook.activity.receiver.FuelConsumptionReceiver;
import com.milerel.logbook.activity.receiver.SpeedReceiver;
import com.milerel.logbook.activity.receiver.TimeRangeReceiver;
import com.milerel.logbook.activity.receiver.TripDurationReceiver;
import com.milerel.logbook.activity.receiver.ViewActionReceiver;
import com.milerel.logbook.util.Logger;

public class CurrentTripFragment extends com.milerel.logbook.activity.trip.CurrentTripFragment
    implements FuelConsumptionReceiver.FuelConsumptionListener, TripDurationReceiver.TripDurationListener,
               DrivingStatsReceiver.DrivingStatsListener, SpeedReceiver.SpeedListener,
               TimeRangeReceiver.TimeRangeListener, ViewActionReceiver.ViewActionListener
{
  /**
   * Each receiver holds this fragment as its listener and is created once per fragment, so the
   * same instances are registered and unregistered in every start/stop cycle.
   */
  private final SpeedReceiver speedReceiver = new SpeedReceiver(this);
  private final FuelConsumptionReceiver consumptionReceiver = new FuelConsumptionReceiver(this);
  private final DrivingStatsReceiver habitReceiver = new DrivingStatsReceiver(this);
  private final TripDurationReceiver durationReceiver = new TripDurationReceiver(this);
  private final TimeRangeReceiver tripTimeReceiver = new TimeRangeReceiver(this);
  private final ViewActionReceiver viewActionReceiver = new ViewActionReceiver(this);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Kept in rootView as well as returned.
    rootView = inflater.inflate(R.layout.fragment_current_trip, container, false);
    return rootView;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // register broadcast receiver for trip infos
    final FragmentActivity activity = getActivity();
    // Skipped when detached; onStop makes the same check, and the two must stay in step because
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
    if (activity != null)
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.milerel.logbook.speedRpmScore");
      filter.addCategory("com.milerel.logbook.speedRpmScoreCat");
      // With a null handler onReceive runs on the main thread, and only senders holding the named
      // permission are delivered; the registrations below follow the same pattern.
      activity.registerReceiver(speedReceiver, filter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

      filter = new IntentFilter();
      filter.addAction("com.milerel.logbook.consumption");
      filter.addCategory("com.milerel.logbook.consumptionCat");
      activity.registerReceiver(consumptionReceiver, filter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

      filter = new IntentFilter();
      filter.addAction("com.milerel.logbook.habit");
      filter.addCategory("com.milerel.logbook.habitCat");
      activity.registerReceiver(habitReceiver, filter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

      filter = new IntentFilter();
      filter.addAction("com.milerel.logbook.durationOdo");
      filter.addCategory("com.milerel.logbook.durationOdoCat");
      activity.registerReceiver(durationReceiver, filter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

      filter = new IntentFilter();
      filter.addAction("com.milerel.logbook.tripTime");
      filter.addCategory("com.milerel.logbook.tripTimeCat");
      activity.registerReceiver(tripTimeReceiver, filter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

      filter = new IntentFilter();
      filter.addAction("com.milerel.logbook.viewAction");
      filter.addCategory("com.milerel.logbook.viewActionCat");
      activity.registerReceiver(viewActionReceiver, filter, "com.milerel.logbook.permission.IPC_BROADCAST", null);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // initMeter runs first, so the meter state is chosen before the service is asked to refresh
    // the display.
    initMeter();

    try
    {
      // Any exception thrown here is logged and reported as a lost connection, and the fragment
      // keeps running.
      ServiceBinder.getService().refreshDisplay();
    }
    catch (Exception e)
    {
      Logger.logWarning("Exception: " + e.getMessage());
      ServiceBinder.onConnectionLost();
    }
  }

  @Override
  public void onStop()
  {
    // unregister broadcast receiver
    final FragmentActivity activity = getActivity();
    if (activity != null)
    {
      // The same six receivers as in onStart, unregistered before super.onStop.
      activity.unregisterReceiver(speedReceiver);
      activity.unregisterReceiver(consumptionReceiver);
      activity.unregisterReceiver(habitReceiver);
      activity.unregisterReceiver(durationReceiver);
      activity.unregisterReceiver(tripTimeReceiver);
      activity.unregisterReceiver(viewActionReceiver);
    }
    super.onStop();
  }

  // SpeedReceiver.SpeedListener interface implementation

  @Override
  public void onSpeedUpdate(int currentSpeed, int topSpeed, float avgSpeed,
                            int rpm, int currentScore, int averageScore, int userScore)
  {
    // Only top speed, average speed and average score are used; current speed, rpm, current score
    // and user score are dropped.
    updateSpeedAndMeter(topSpeed, avgSpeed, averageScore);
  }

  // FuelConsumptionReceiver.FuelConsumptionListener interface implementation

  @Override
  public void onFuelConsumption(float fuelConsumption, float avgConsumption, float totalFuelMl,
                                int basedOn)
  {
    // The last value comes from the engineType extra, and the false flag is the same on every call
    // from here.
    updateFuelStats(avgConsumption, totalFuelMl, basedOn, false);
  }

  // DrivingStatsReceiver.DrivingStatsListener interface implementation

  @Override
  public void onDrivingStats(int acceleration, int braking, int usedGear, int engineBrakeCount,
                             int engineBrakeTime, int stopsCount, int idlingTime,
                             int heavySpeedupCount, int heavyBrakingCount, int averageRpm)
  {
    // Acceleration, braking and used gear are not passed on.
    updateCounters(engineBrakeCount, engineBrakeTime, stopsCount, idlingTime,
                   heavySpeedupCount, heavyBrakingCount, averageRpm);
  }

  // TripDurationReceiver.TripDurationListener interface implementation

  @Override
  public void onTripDuration(long tripDuration, float tripOdo, int currentRatio, int basedOn)
  {
    // Only duration and distance are shown; the ratio and the fourth value, read from the carId
    // extra, are ignored.
    updateDuration(tripDuration, tripOdo);
  }

  // TimeRangeListener interface implementation

  @Override
  public void onTimeRange(String from, String to)
  {
    setStartEndTime(from, to);
  }

  @Override
  public void onViewAction(int action, int target, int type, int subType,
                           String text1, String text2)
  {
    // Only action 100 is handled. Within it, target 104 sets the current car from text1, which is
    // null if the sender left that extra out, and target 102 checks the meter again; all other
    // values do nothing.
    switch (action)
    {
      case 100:
        switch (target)
        {
          case 104:
            setCurrentCar(text1);
            break;
          case 102:
            initMeter();
            break;
        }
        break;
    }
  }

  private void initMeter()
  {
    // Does nothing before initialized is set or while the fragment is not attached to an activity.
    if (!initialized || !isAdded())
    {
      return;
    }

    // Stays false if the service call throws, so a failed query disables the meter.
    boolean hasConnection = false;
    try
    {
      hasConnection = ServiceBinder.getService().isNetworkConnected();
    }
    catch (Exception e)
    {
      Logger.logWarning("Exception: " + e.getMessage());
      ServiceBinder.onConnectionLost();
    }

    if (hasConnection)
    {
      enableMeter();
    }
    else
    {
      disableMeter();
    }
  }
}
