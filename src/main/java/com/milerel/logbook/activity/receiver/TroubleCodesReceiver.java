/*
 * Passes the trouble-code count from a broadcast to its listener and ignores a null intent; a
 * missing extra arrives as -10 rather than 0.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TroubleCodesReceiver extends BroadcastReceiver
{
  private final TroubleCodesListener listener;

  public TroubleCodesReceiver(TroubleCodesListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      listener.onTroubleCodesCount(intent.getIntExtra(
          "com.milerel.logbook.troublecodesCount", -10));
    }
  }

  public interface TroubleCodesListener
  {
    void onTroubleCodesCount(int count);
  }
}
