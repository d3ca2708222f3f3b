/*
 * Registers and removes proximity alerts through a LocationController. Each alert is a broadcast
 * PendingIntent that carries a uniqueId extra. The single area alert uses Integer.MAX_VALUE as
 * both its extra and its request code, and item alerts use the item id. DataSink owns the item
 * set: it calls applyData with each fetched NotificationSet and calls reschedule when it saves.
 * Registering the area alert turns TripState manual override on, and reschedule turns it off.
 */
package com.milerel.logbook.service.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.util.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AlarmScheduler {

	private final Context context;
	private final LocationController alarmService;

	private PendingIntent currentAlarm;
	
	AlarmScheduler(Context a_context, LocationController a_alarmService) {
		
		context = a_context;
		alarmService = a_alarmService;
	}
	
	/**
	 * Turns manual override off even when no area alert exists, then removes every item alert.
	 */
	public void reschedule(Set<Notification2> items) {
		
		cancelAlarm();
		cancelAll(items);
	}
	
	void applyData(NotificationSet a_data, Set<Notification2> a_items) {
		
		if (a_data != null) {
			scheduleGeoArea(a_data.getArea());
			mergeItems(a_data.getItems(),a_items);
		}
	}

	
	private void scheduleGeoArea(GeoArea a_area) {
		
		if (currentAlarm != null && alarmService != null) {
			alarmService.removeProximityAlert(context, currentAlarm);
			currentAlarm.cancel();
			currentAlarm = null;
		}

		if (a_area != null) {
			if (alarmService != null) {
				Intent intentBroadcastAlarm = new Intent("com.milerel.logbook.LogbookService.BroadcastReceiver");
				// Integer.MAX_VALUE is the id that CommandReceiver checks to treat a broadcast as
				// the area alert rather than an item.
				int uniqueId = Integer.MAX_VALUE;
				intentBroadcastAlarm.putExtra("com.milerel.logbook.uniqueId", uniqueId);

				currentAlarm = PendingIntent.getBroadcast(context, uniqueId, intentBroadcastAlarm, PendingIntent.FLAG_CANCEL_CURRENT);

				alarmService.addProximityAlert(context, a_area.getLatitude(), a_area.getLongitude(), a_area.getRadius(),
						-1L, currentAlarm);

				TripState.setManualOverride(true);
			}
		}
	}

	private void cancelAlarm() {
		
		if ((currentAlarm != null) && (alarmService != null)) {
			alarmService.removeProximityAlert(context, currentAlarm);
			currentAlarm.cancel();
			currentAlarm = null;
		}
		TripState.setManualOverride(false);
	}

	/**
	 * Items are matched by id, because Notification2 does not override equals. A
	 * matching object of kind 1 replaces the old entry; otherwise the existing entry is kept.
	 */
	private void mergeItems(List<Notification2> newItems, Set<Notification2> a_items) {
		
		synchronized (this) {
			// Changes are collected in side sets and applied after the loop, so neither collection
			// is modified while it is iterated; newItems, which is the NotificationSet's own list,
			// is trimmed in place. Example: a_items holds id 7, and a new 7 of kind 1 plus a new 8
			// arrive; the set then holds the new 7 and the new 8.
			Set<Notification2> remove = new HashSet<Notification2>();
			Set<Notification2> keepActive = new HashSet<Notification2>();
			for (Notification2 newItem : newItems) {
				Notification2 existing = findById(a_items, newItem.getId());
				if (existing != null) {
					if (newItem.getKind() == 1) {
						keepActive.add(existing);
					}
					else {
						remove.add(newItem);
					}
				}
			}
			if (!remove.isEmpty()) {
				newItems.removeAll(remove);
			}
			if (!keepActive.isEmpty()) {
				a_items.removeAll(keepActive);
			}
			a_items.addAll(newItems);
		
			// Only unselected items without a pending intent get an alert; since the request code
			// is the item id and FLAG_CANCEL_CURRENT is used, any earlier broadcast for that id is
			// cancelled.
			for (Notification2 item : a_items) {
				if (!item.hasPendingIntent() && !item.isSelected()) {
					// The expiry runs from now to endTime in milliseconds. For example, an endTime
					// 600 s ahead gives 600000 ms. The priority field holds the radius.
					long runningTime = (AppUtils.parseLong(item.getEndTime()) - AppUtils.nowSeconds()) * 1000L;
					Intent intentBroadcastAlarm = new Intent("com.milerel.logbook.LogbookService.BroadcastReceiver");				
					intentBroadcastAlarm.putExtra("com.milerel.logbook.uniqueId", item.getId());
					PendingIntent pending = PendingIntent.getBroadcast(context, item.getId(), intentBroadcastAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
					alarmService.addProximityAlert(context, item.getLatitude(), item.getLongitude(), item.getPriority(), 
						runningTime, pending);
					item.setPendingIntent(pending);			
				}
			}
		}
	}
	
	private static Notification2 findById(Set<Notification2> a_items, int id) {
		for (Notification2 item : a_items) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	private void cancelAll(Set<Notification2> a_items) {
		
		// Removals wait until after the loop so the set isn't changed during iteration; items
		// without a pending intent, and selected items, stay in the set.
		Set<Notification2> remove = new HashSet<Notification2>();
		for (Notification2 item : a_items) {
			PendingIntent pending = item.getPendingIntent();
			if (pending != null && alarmService != null) {
				alarmService.removeProximityAlert(context, pending);
				pending.cancel();
				item.setPendingIntent(null);
				if (!item.isSelected()) {
					remove.add(item);
				}
			}
		}
		if (!remove.isEmpty()) {
			a_items.removeAll(remove);
		}
	}

}
