/*
 * Reads current speed, top speed, average speed, rpm and three scores from a broadcast and hands
 * them to the listener in one call; a null intent is ignored.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpeedReceiver extends BroadcastReceiver
{
  private final SpeedListener listener;

  public SpeedReceiver(SpeedListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      // Every value defaults to 0 when its extra is missing. Average speed is the only float, so
      // it must be sent as a float, because getFloatExtra returns the default for an extra stored
      // under another type.
      listener.onSpeedUpdate(intent.getIntExtra("com.milerel.logbook.speed", 0),
                             intent.getIntExtra("com.milerel.logbook.topSpeed", 0),
                             intent.getFloatExtra("com.milerel.logbook.avgSpeed", 0),
                             intent.getIntExtra("com.milerel.logbook.rpm", 0),
                             intent.getIntExtra("com.milerel.logbook.currentScore", 0),
                             intent.getIntExtra("com.milerel.logbook.averageScore", 0),
                             intent.getIntExtra("com.milerel.logbook.userScore", 0));
    }
  }

  public interface SpeedListener
  {
    void onSpeedUpdate(int speed, int topSpeed, float avgSpeed, int rpm, int currentScore, int averageScore, int userScore);
  }
}
