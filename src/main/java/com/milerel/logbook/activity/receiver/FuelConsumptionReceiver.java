/*
 * Turns a fuel broadcast into one listener call with three float readings and one int; missing
 * extras become 0 and a null intent is ignored.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FuelConsumptionReceiver extends BroadcastReceiver
{
  private final FuelConsumptionListener listener;

  public FuelConsumptionReceiver(FuelConsumptionListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      // The fourth argument is read from the engineType extra and lands in the parameter named
      // engineTypeRatio.
      listener.onFuelConsumption(intent.getFloatExtra("com.milerel.logbook.fuelConsumption", 0),
                                 intent.getFloatExtra("com.milerel.logbook.avgConsumption", 0),
                                 intent.getFloatExtra("com.milerel.logbook.totalFuelMl", 0),
                                 intent.getIntExtra("com.milerel.logbook.engineType", 0));
    }
  }

  public interface FuelConsumptionListener
  {
    void onFuelConsumption(float fuelConsumption, float avgConsumption, float totalFuelMl,
                           int engineTypeRatio);
  }
}
