/*
 * Passes trip duration, distance, a ratio and the carId extra from a broadcast to its listener;
 * missing extras default to 0 and a null intent is ignored.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TripDurationReceiver extends BroadcastReceiver
{
  private final TripDurationListener listener;

  public TripDurationReceiver(TripDurationListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      // Duration must be sent as a long; an int extra under this key would be read as the default
      // 0.
      listener.onTripDuration(intent.getLongExtra("com.milerel.logbook.tripDuration", 0),
                              intent.getFloatExtra("com.milerel.logbook.tripOdo", 0),
                              intent.getIntExtra("com.milerel.logbook.currentRatio", 0),
                              intent.getIntExtra("com.milerel.logbook.carId", 0));
    }
  }

  public interface TripDurationListener
  {
    void onTripDuration(long duration, float odo, int ratio, int carId);
  }
}
