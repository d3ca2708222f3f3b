/*
 * Carries a generic view command from a broadcast to its listener as four ints and two strings.
 * CurrentTripFragment uses it to switch the current car and to check its meter again.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ViewActionReceiver extends BroadcastReceiver
{
  private final ViewActionListener listener;

  public ViewActionReceiver(ViewActionListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      // The ints default to 0 and the strings to null when missing, so a listener must handle null
      // text.
      listener.onViewAction(intent.getIntExtra("com.milerel.logbook.viewActionAction", 0),
                            intent.getIntExtra("com.milerel.logbook.viewActionTarget", 0),
                            intent.getIntExtra("com.milerel.logbook.viewActionType", 0),
                            intent.getIntExtra("com.milerel.logbook.viewActionSubType", 0),
                            intent.getStringExtra("com.milerel.logbook.viewActionText1"),
                            intent.getStringExtra("com.milerel.logbook.viewActionText2"));
    }
  }

  public interface ViewActionListener
  {
    void onViewAction(int action, int target, int type, int subType, String text1, String text2);
  }
}
