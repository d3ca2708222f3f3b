/*
 * Unpacks ten integer driving statistics from a broadcast intent and passes them, in a fixed
 * order, to the listener given at construction; a null intent is ignored.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DrivingStatsReceiver extends BroadcastReceiver
{
  /**
   * Never checked for null, so a null listener fails on the first non-null intent.
   */
  private final DrivingStatsListener listener;

  public DrivingStatsReceiver(DrivingStatsListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      // Each missing extra arrives as 0, so a stat the sender left out cannot be told apart from a
      // real zero. The argument order must match the interface, because all ten are ints and a
      // swap would still compile.
      listener.onDrivingStats(intent.getIntExtra(
          "com.milerel.logbook.acceleration", 0),
                              intent.getIntExtra("com.milerel.logbook.braking", 0),
                              intent.getIntExtra("com.milerel.logbook.usedGear", 0),
                              intent.getIntExtra("com.milerel.logbook.engineBrakeCount", 0),
                              intent.getIntExtra("com.milerel.logbook.engineBrakeTime", 0),
                              intent.getIntExtra("com.milerel.logbook.stopsCount", 0),
                              intent.getIntExtra("com.milerel.logbook.idlingTime", 0),
                              intent.getIntExtra("com.milerel.logbook.heavySpeedupCount", 0),
                              intent.getIntExtra("com.milerel.logbook.heavyBrakingCount", 0),
                              intent.getIntExtra("com.milerel.logbook.averageRpm", 0));
    }
  }

  public interface DrivingStatsListener
  {
    void onDrivingStats(int acceleration, int braking, int usedGear, int engineBrakeCount,
                        int engineBrakeTime, int stopsCount, int idlingTime, int heavySpeedupCount,
                        int heavyBrakingCount, int avgRpm);
  }
}
