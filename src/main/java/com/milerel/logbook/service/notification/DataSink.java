/*
 * Keeps the notification items and exchanges them with the server through NotificationsRequest,
 * whose callbacks land here. Items to report wait in pendingItems until sendRequest sends them.
 * requestState records which request is running, and each callback resets it to 0 before any
 * follow-up request. An update from requeueSelected is followed by a location fetch, and
 * AlarmScheduler turns the result into proximity alerts. An alert hit then comes back through
 * tryShow, which queues the item again.
 */
package com.milerel.logbook.service.notification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.SliderItem;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.request.NotificationsRequest;
import com.milerel.logbook.service.states.ServiceState;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataSink implements NotificationsRequest.NotificationsCallback {
	
    public interface ScheduleCallback extends ServiceState.StateHost {
    	void onPostpone(int a_interval);
    }

	// kinds that are shown only once until clearShown() is called
	private static final int[] triggerIds = { 
		9
	};
	
	/**
	 * Insertion-ordered; every lookup in this class is a linear scan by id.
	 */
	private final Set<Notification2> items;
	/**
	 * Items for the next update request; sendRequest flags them as queued, and
	 * onNotificationsUpdated drops the flagged ones once the response arrives.
	 */
	private final List<Notification2> pendingItems;
	/**
	 * Holds kind values from triggerIds, not item ids.
	 */
	private final List<Integer> shownIds;
	
	private final ScheduleCallback callback;
	private final AlarmScheduler alarms;
	
	// 0 while no request is running
	private int requestState = 0;
    /**
     * Counts update failures since the last requeueSelected; after five, onUpdateError postpones
     * instead of retrying.
     */
    private int postponeCount;
	/**
	 * A 0 on either coordinate stops the last location from being copied onto items, and both
	 * being 0 makes requestExisting call fetchLastLocation.
	 */
	private double lastLatitude;
	private double lastLongitude;
	
	public DataSink(ScheduleCallback a_callback) {
		
		items = new LinkedHashSet<Notification2>();
		pendingItems = new ArrayList<Notification2>();
		shownIds = new ArrayList<Integer>();
		
		callback = a_callback;
		alarms = new AlarmScheduler(callback.getContext(),a_callback.getLocationController());
	}	 
	
	public void refreshBadge() {
		int count = countUnread();
		LogbookService.sendNotificationsBroadcast(count);
	}

	/**
	 * An item counts as unread when it is selected, not dismissed and not alerted; for example,
	 * three selected items of which one is dismissed give 2.
	 */
	int countUnread() {
		synchronized (this) {
			int count = 0;
			for (Notification2 item : items) {
				if (item.isSelected()) {
					if (!item.isDismissed() && !item.isAlerted()) {
						count++;
					}
				}
			}
			return count;
		}
	}

	public void setLastLocation(double a_latitude, double a_longitude) {
		lastLatitude = a_latitude;
		lastLongitude = a_longitude;
	}
		
	public void requestExisting() {
		if ((lastLatitude == 0) && (lastLongitude == 0)) {
			fetchLastLocation();
		}
		if (requestState == 0) {
			Logger.logDebug("REQUEST EXISTING NOTIFICATIONS..");
			sendRequest(3);
		}
	}
	
	public void requeueSelected() {
		synchronized (this) {
			// Moves each item flagged as updated into pendingItems and clears the flag; state 1
			// makes onNotificationsUpdated follow with a location fetch, even when nothing was
			// queued.
			if (requestState == 0) {
				postponeCount = 0;
				for (Notification2 item : items) {
					if (item.isUpdated()) {
						pendingItems.add(item);
						item.setUpdated(false);
					}
				}
				sendRequest(1);
			}
		}
	}
	
	boolean tryShow(int id) {
		
		Notification2 item = findById(id);
		// Rejects unknown ids, items outside their start-to-end window and items already alerted;
		// CommandReceiver posts nothing when this returns false.
		if ((item != null) && item.isActiveNow() && !item.isAlerted()) {
			// Selection, queuing with the event location and the badge refresh all happen here,
			// before the trigger check below, so they stay in effect even when that check returns
			// false.
			item.markSelected(true, true);
			queueItem(item.getId());
			refreshBadge();
		}
		else {
			return false;
		}
		
		for (int i : triggerIds) {
			if (i == item.getKind()) {
				if (shownIds.contains(i)) {
					return false;
				}
				if (item.isDismissed()) {
					return false;
				}
				shownIds.add(i);
			}
		}
		
		SliderItem slider = new SliderItem();
		slider.setTitle(item.getTitle());
		slider.setText(item.getBody());
		slider.setType(item.getKind());
		slider.setSubType(item.getSequence());
		LogbookService.sendOperationResult(503, slider);
		if (LogbookService.isTripActive() && item.isEnabled()) {
			String stamp = TimeFormatter.formatClock(System.currentTimeMillis());
			String existing = TripState.getTripRecord().getInfo();
			// Appends one line to the trip info text: clock stamp, " - ", title, " - ", body. A
			// newline is added only when the info already has text.
			StringBuilder body = new StringBuilder(existing == null ? "" : existing);
			if (!AppUtils.isNullOrEmpty(existing)) {
				body.append('\n');
			}
			body.append(stamp).append(" - ").append(item.getTitle()).append(" - ").append(item.getBody());
			TripState.getTripRecord().setInfo(body.toString());
			LogbookService.sendTextAction(103, null);
		}
				
		return true;
	}

	public void clearShown() {
		shownIds.clear();
	}
	
	public List<String> listActiveIds() {
		synchronized (this) {
			List<String> result = new ArrayList<String>();
			for (Notification2 item : items) {
				// Unlike countUnread, this still lists dismissed items.
				if (item.isSelected() && !item.isAlerted()) {
					result.add(String.valueOf(item.getId()));
				}
			}
			return result;
		}
	}

	public List<String> getContents(int a_id) {
		synchronized (this) {
			List<String> result = new ArrayList<String>();
			for (Notification2 item : items) {
				// An unknown id yields an empty list; otherwise the result is the 18 strings from
				// toStringList.
				if (item.getId() == a_id) {
					result = item.toStringList();
					break;
				}
			}
			return result;
		}
	}

	public void markDismissed(int id) {
		synchronized (this) {
			for (Notification2 item : items) {
				if (item.getId() == id) {
					// This also sets the item's updated flag, so the next requeueSelected reports
					// the dismissal.
					item.setDismissed(true);
					break;
				}
			}
		}
	}
		
	public void markAlerted(int a_id) {
		synchronized (this) {
			for (Notification2 item : items) {
				if (item.getId() == a_id) {
					item.setAlerted(true);
					refreshBadge();
					break;
				}
			}
		}
	}
			
	public void scheduleExisting(int a_id) {
		
		Notification2 item = findById(a_id);
		if (item != null) {
			// The last location is copied only when both stored coordinates are non-zero and the
			// item has none of its own.
			if ((lastLatitude != 0) && (lastLongitude != 0)) {
				if ((item.getLatitude() == 0) && (item.getLongitude() == 0)) {
					item.setLatitude(lastLatitude);
					item.setLongitude(lastLongitude);
				}
			}
			pendingItems.add(item);
			// While another request is running, the item waits in pendingItems for a later
			// sendRequest.
			if (requestState == 0) {
				sendRequest(3);
			}
		}
	}
	
	public void scheduleItem(Notification2 a_item) {
				
		// Creation uses its own request and leaves requestState and pendingItems untouched;
		// repeats is forced to 1.
		NotificationsRequest request = new NotificationsRequest(this);
		if ((a_item.getLatitude() == 0) && (a_item.getLongitude() == 0)) {
			if ((lastLatitude != 0) && (lastLongitude != 0)) {
				a_item.setLatitude(lastLatitude);
				a_item.setLongitude(lastLongitude);
			}
		}
		a_item.setRepeats(1);
		request.createNotification(a_item);
	}
			
	public synchronized void save() {
		// Cancels the area alert and all item alerts; unselected items that had an alert leave the
		// set.
		alarms.reschedule(items);
	}
	
	// ================================================================
	// Event Interface
	// ================================================================
			
	@Override
	public synchronized void onNotificationsFetched(NotificationSet a_data) {
		
		Logger.logDebug("HIT NOTIFICATIONS READY!");
		
		alarms.applyData(a_data,items);
		
		requestState = 0;
	}

	@Override
	public void onFetchError(int a_code, String a_reason) {

		Logger.logDebug("a_code: " + a_code + ", a_reason: " + a_reason);
		
		requestState = 0;
		callback.onPostpone(120);
		ServiceStatus.setNetworkStatus("Notifications postponed (2 min)", 2);
	}

	@Override
	public void onNotificationsUpdated(List<Notification2> a_list) {
		
		synchronized (this) {
			
			Logger.logDebug("EXISTING NOTIFICATIONS READY!");
			
			// The loop runs backwards so that removing index i doesn't shift the entries still to
			// be visited; items added after the last sendRequest are not flagged as queued and
			// stay for the next round.
			for (int i = pendingItems.size()-1; i >= 0; --i) {
				Notification2 item = pendingItems.get(i);
				if (item.isQueued()) {
					pendingItems.remove(i);
				}
			}
						
			if (a_list != null) {
				// Works as mark and sweep: every item is marked removed, items found in the server
				// list are unmarked and refreshed, and the rest are dropped. Example: saved ids 1
				// and 2 with a server list of 2 and 3 leave 2 refreshed, 3 added as selected, and
				// 1 removed.
				for (Notification2 item : items) {
					item.setRemoved(true);
				}
				
				for (Notification2 newItem : a_list) {
					boolean found = false;
					for (Notification2 savedItem : items) {
						if (savedItem.getId() != newItem.getId()) {
							continue;
						}
						if (!savedItem.isSelected()) {
							savedItem.markSelected(true, false);
						}
						savedItem.setRemoved(false);
						// setTitle and setBody ignore empty values, so an empty server field keeps
						// the saved text; getRawSubtitle supplies the raw body.
						savedItem.setTitle(newItem.getTitle());
						savedItem.setBody(newItem.getRawSubtitle());
						savedItem.setSummary(newItem.getSummary());
						savedItem.setSubtitle(newItem.getSubtitle());
						savedItem.setStartTime(newItem.getStartTime());
						savedItem.setEndTime(newItem.getEndTime());
						savedItem.setLatitude(newItem.getLatitude());
						savedItem.setLongitude(newItem.getLongitude());
						savedItem.setPriority(newItem.getPriority());
						found = true;
						break;
					}
					if (!found) {
						newItem.markSelected(true, false);
						items.add(newItem);
					}
				}
				
				List<Notification2> removed = new ArrayList<Notification2>();
				for (Notification2 savedItem : items) {
					if (savedItem.isRemoved()) {
						removed.add(savedItem);
					}
				}
				for (Notification2 savedItem : removed) {
					items.remove(savedItem);
				}
				
				refreshBadge();
			}
					
			// The state is read before it is reset: a state 1 update is followed by the location
			// fetch, and otherwise any items queued in the meantime are sent.
			int prevRequestState = requestState;
			requestState = 0;

			if (prevRequestState == 1) {
				requestHitNotifications();
			}
			else {
				if (!pendingItems.isEmpty()) {
					sendRequest(3);
				}
			}
		}
	}

	@Override
	public void onUpdateError(int a_code, String a_reason) {
		
		Logger.logDebug("a_code: " + a_code + ", a_reason: " + a_reason);

		// Clearing the queued flag stops the retry below from dropping these items;
		// onNotificationsUpdated(null) skips the merge and resends any pending items, or moves on
		// to the location fetch when the failed request was state 1.
		for (Notification2 item : pendingItems) {
			item.setQueued(false);
		}
		// Example: the sixth failure since requeueSelected brings the count to 6, so the code
		// postpones by 300 instead of retrying.
		if (++postponeCount <= 5) {
			onNotificationsUpdated(null);
		}
		else {
			requestState = 0;
			callback.onPostpone(300);
			ServiceStatus.setNetworkStatus("Notifications postponed (5 min)", 2);
		}
	}
	
	@Override
	public synchronized void onNotificationCreated(Notification2 a_item) {
		
		requestState = 0;
		LogbookService.sendTargetAction(304, 0);
	}

	@Override
	public void onCreateError(int a_code, String a_reason) {

		Logger.logDebug("a_code: " + a_code + ", a_reason: " + a_reason);
		
		requestState = 0;
		if (a_code >= 500) {
			LogbookService.sendTargetAction(305, R.string.common_send_fail_check_network);
		}
		else {
			LogbookService.sendTargetAction(305, 0);
		}
	}

	// ================================================================
	// Helper Interface
	// ================================================================

	private void fetchLastLocation() {
		
		LogbookService service = LogbookService.getInstance();
		if (service != null) {
			Context context = service.getContext();
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null) {
				return;
			}
			// Both coarse and fine location permission are required; a null last known location
			// leaves the stored coordinates unchanged.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location loc = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), false));
				if (loc != null) {
					lastLatitude = loc.getLatitude();
					lastLongitude = loc.getLongitude();
				}
			}
		}
	}
	
	private synchronized void queueItem(int id) {

		Notification2 item = findById(id);
		if (item != null) {
			if ((lastLatitude != 0) && (lastLongitude != 0)) {
				item.setEventLatitude(lastLatitude);
				item.setEventLongitude(lastLongitude);
			}
			else {
				item.setEventLatitude(0);
				item.setEventLongitude(0);
			}
			pendingItems.add(item);
			if (requestState == 0 && LogbookService.isNetworkConnected()) {
				sendRequest(3);
			}
		}
	}

	private Notification2 findById(int a_id) {
		
		synchronized(this) {
			for (Notification2 item : items) {
				if (item.getId() == a_id) {
					return item;
				}
			}
			return null;
		}
	}
	
	private void sendRequest(int a_requestState) {
		
		requestState = a_requestState;
		
		for (Notification2 item : pendingItems) {
			item.setQueued(true);
		}
		
		NotificationsRequest request = new NotificationsRequest(this);
		request.updateNotifications(pendingItems);		
	}

	private void requestHitNotifications() {
		Logger.logDebug("REQUEST HIT NOTIFICATIONS....");
		requestState = 2;
		NotificationsRequest request = new NotificationsRequest(this);
		request.fetchNotifications(lastLatitude, lastLongitude, 15000);
	}
}
