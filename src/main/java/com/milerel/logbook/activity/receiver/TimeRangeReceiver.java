/*
 * Forwards a trip's start and stop time strings from a broadcast to its listener as they are, with
 * no parsing; either one is null when its extra is missing, and a null intent is ignored.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeRangeReceiver extends BroadcastReceiver
{
  private final TimeRangeListener listener;

  public TimeRangeReceiver(TimeRangeListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      listener.onTimeRange(intent.getStringExtra("com.milerel.logbook.startTime"),
                           intent.getStringExtra("com.milerel.logbook.stopTime"));
    }
  }

  public interface TimeRangeListener
  {
    void onTimeRange(String startTime, String stopTime);
  }
}
