/*
 * Handles proximity broadcasts that carry the entering flag and the uniqueId extra, and forwards
 * item hits to the current trip's DataSink. When DataSink.tryShow accepts an entered item, a
 * system notification with the unread count is posted. Leaving the Integer.MAX_VALUE area turns
 * TripState manual override off. Nothing happens when no trip is current.
 */
package com.milerel.logbook.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.notification.NotificationsListActivity;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.util.Logger;

public class CommandReceiver extends BroadcastReceiver {
	
	@Override 
	public synchronized void onReceive(Context a_context, Intent a_intent) {
		
		boolean hit = a_intent.getBooleanExtra("entering", false);
		// Missing extras read as false and 0, and an id of 0 never reaches tryShow.
		Integer id = a_intent.getIntExtra("com.milerel.logbook.uniqueId", 0);
		
		Logger.logDebug("Notification HIT, id: " + id + ", isEntering: " + hit);

		DataSink sink = LogbookService.getCurrentTrip();
		if (sink != null) {
			if (hit) {
				if (id != 0 && id != Integer.MAX_VALUE) {
					if (sink.tryShow(id)) {
						NotificationManager manager = (NotificationManager) a_context.getSystemService(Context.NOTIFICATION_SERVICE);
						if (manager != null) {
							// Because the notification id is fixed, each accepted hit replaces the
							// earlier notification instead of adding another.
							manager.notify(4372, buildNotification(a_context,sink.countUnread()));
						}
					}
				}
			}
			else {
				if (id == Integer.MAX_VALUE) {
					TripState.setManualOverride(false);
				}
			}
		}
	}
		
	private Notification buildNotification(Context a_context, int count) {
		
		Intent launchIntent = new Intent(a_context, NotificationsListActivity.class);
		
		int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
		
		PendingIntent launchApp = PendingIntent.getActivity(a_context,8466,launchIntent,flags);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(a_context, "DriveLooperNotificationChannel");
		builder.setContentTitle(a_context.getText(R.string.info_text_notification_title));
		// count both selects the plural form and fills its placeholder; for example, 3 gives the
		// plural text with 3 in it.
		CharSequence body = a_context.getResources().getQuantityString(R.plurals.info_text_notification_value, count, count);

		builder.setContentText(body);
		builder.setSmallIcon(R.drawable.ic_stat_notification_notify);
		builder.setContentIntent(launchApp);
		builder.setAutoCancel(true);
		builder.setOnlyAlertOnce(true);
		builder.setDefaults(21);
		builder.setLights(-1, 1500, 1500);
						
		return builder.build();
	}

}
