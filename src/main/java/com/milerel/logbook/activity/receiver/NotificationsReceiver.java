/*
 * Passes the notification count from a broadcast to its listener and ignores a null intent. A
 * missing extra arrives as -1 rather than 0, so a listener can tell an absent count from an empty
 * one.
 */
package com.milerel.logbook.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsReceiver extends BroadcastReceiver
{
  private final NotificationsListener listener;

  public NotificationsReceiver(NotificationsListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent != null)
    {
      listener.onNotificationsCount(intent.getIntExtra("com.milerel.logbook.notificationsCount", -1));
    }
  }

  public interface NotificationsListener
  {
    void onNotificationsCount(int count);
  }
}
