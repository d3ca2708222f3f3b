/*
 * Holds one server notification: its identity, its texts, its start and end times stored as
 * strings and compared in seconds, its target and event coordinates, and a flags bitmask. DataSink
 * sets the selected, dismissed, alerted and queued states, and reads the updated and removed
 * markers to decide what to send and what to drop. AlarmScheduler attaches the PendingIntent of
 * the item's proximity alert. toStringList and importFromStrings convert the persistent fields to
 * and from an 18-string list in one fixed order.
 */
package com.milerel.logbook.service.notification;

import android.app.PendingIntent;

import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Notification2 {
	
	private int id;
	private int kind;
	private int sequence;
	private int repeats;
	private boolean enabled;

	private String title = "";
	private String body = "";
	private String summary = "";
	private String subtitle = "";
	private String startTime = "";
	private String endTime = "";

	private double latitude;
	private double longitude;
	/**
	 * Event coordinates hold the last known location at the time DataSink.queueItem handled the
	 * hit, or 0, 0 when none was known.
	 */
	private double eventLatitude;
	private double eventLongitude;
	private float distance;
	private float speed;
	private int priority;
	
	/**
	 * Bits are 1 for selected, 2 for dismissed, 1073741824 for alerted and 536870912 for queued;
	 * each setter sets its bit with OR and clears it with a mask that keeps all other bits.
	 */
	private int flags;
    /**
     * Marker for DataSink's mark-and-sweep merge of a server list.
     */
    private boolean removed;
    /**
     * Set when selection asks for it, on dismissal and on alert; DataSink.requeueSelected sends
     * such items and clears it.
     */
    private boolean updated;
	private PendingIntent pendingIntent;
	
	public Notification2() {}
	
	public void setId (int a_id) {
		id = a_id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setKind (int a_kind) {
		kind = a_kind;
	}
	
	public int getKind() {
		return kind;
	}

	public void setSequence (int a_sequence) {
		sequence = a_sequence;
	}
	
	public int getSequence() {
		return sequence;
	}

	public void setRepeats (int a_repeats) {
		repeats = a_repeats;
	}
	
	public int getRepeats() {
		return repeats;
	}

	public void setEnabled(boolean a_enabled) {
		enabled = a_enabled;
	}
	
	protected boolean isEnabled() {
		return enabled;
	}

	public void setTitle(String a_title) {
		// Null or empty input is ignored, so the previous text, which starts out empty, is kept.
		if (!AppUtils.isNullOrEmpty(a_title)) {			
			title = a_title;
		}
	}

	public String getTitle() {
		// The stored text passes through AppUtils.htmlToStringRaw, while getRawTitle returns it
		// unchanged.
		return AppUtils.htmlToStringRaw(title);
	}
	
	public String getRawTitle() {
		return title;
	}

	public void setBody(String a_body) {
		if (!AppUtils.isNullOrEmpty(a_body)) {			
			body = a_body;
		}
	}
	
	public String getBody() {
		return AppUtils.htmlToStringRaw(body);
	}
	
	/**
	 * Returns the raw body, not the subtitle field; DataSink copies bodies with it.
	 */
	public String getRawSubtitle() {
		return body;
	}

	public void setSubtitle(String a_subtitle) {
		subtitle = a_subtitle;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setSummary(String a_summary) {
		summary = a_summary;
	}
	
	public String getSummary() {
		return summary;
	}

	public void setLatitude(double a_latitude) {
		latitude = a_latitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLongitude(double a_longitude) {
		longitude = a_longitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
		
	void setEventLatitude(double a_eventLatitude) {
		eventLatitude = a_eventLatitude;
	}
	
	public double getEventLatitude() {
		return eventLatitude;
	}
		
	void setEventLongitude(double a_eventLongitude) {
		eventLongitude = a_eventLongitude;
	}
	
	public double getEventLongitude() {
		return eventLongitude;
	}

	public void setStartTime(String a_startTime) {
		startTime = a_startTime;
	}
	
	public String getStartTime() {
		return startTime;
	}
	
	public void setEndTime(String a_endTime) {
		endTime = a_endTime;
	}
	
	public String getEndTime() {
		return endTime;
	}

	// true when the id is valid and the current time lies between start and end time
	public boolean isActiveNow() {
		// Example: with start "100" and end "200", now 150 or exactly 200 is active, and 201 is
		// not.
		long now = AppUtils.nowSeconds();
		return id > 0 && now >= AppUtils.parseLong(startTime) && now <= AppUtils.parseLong(endTime);
	}

	// true when the id is valid and the end time has not passed yet
	public boolean isValid() {
		// Unlike isActiveNow, an item that has not started yet still counts.
		return id > 0 && AppUtils.nowSeconds() <= AppUtils.parseLong(endTime);
	}
		
	public void setDistance(float a_distance) {
		distance = a_distance;
	}
	
	/**
	 * These getters are private, so distance and speed are read only by toStringList.
	 */
	private float getDistance() {
		return distance;
	}

	public void setSpeed(float a_speed) {
		speed = a_speed;
	}
	
	private float getSpeed() {
		return speed;
	}

	public void setPriority(int a_priority) {
		priority = a_priority;
	}

	public int getPriority() {
		return priority;
	}
				
	/**
	 * Selecting also sets updated to a_notifyUpdate, so it can clear a pending update; deselecting
	 * leaves updated as it is.
	 */
	void markSelected(boolean a_value, boolean a_notifyUpdate) {
		if (a_value) {
			flags |= 1;
			updated = a_notifyUpdate;
		}
		else {
			flags &= ~1;
		}
	}
	
	public boolean isSelected() {
		return ((flags & 1) > 0) ? true : false;
	}
	
	void setDismissed (boolean a_value) {
		if (a_value) {
			flags |= 2;
			updated = true;
		}
		else {
			flags &= ~2;
		}
	}
	
	public boolean isDismissed() {
		return ((flags & 2) > 0) ? true : false;
	}

	void setAlerted (boolean a_value) {
		if (a_value) {
			flags |= 1073741824;
			updated = true;
		}
		else {
			// The mask clears only the alerted bit, just as setQueued's mask clears only the
			// queued bit.
			flags &= 0xBFFFFFFF;
		}
	}
	
	public boolean isAlerted() {
		return ((flags & 1073741824) != 0) ? true : false;
	}

	void setQueued (boolean a_value) {
		if (a_value) {
			flags |= 536870912;
		}
		else {
			flags &= 0xDFFFFFFF;
		}
	}
	
	boolean isQueued() {
		return ((flags & 536870912) != 0) ? true : false;
	}
	
	private void setFlags(int a_flags) {
		flags = a_flags;
	}

	public int getFlags() {
		return flags;
	}
		
	void setUpdated(boolean a_updated) {
		updated = a_updated;
	}

	boolean isUpdated() {
		return updated;
	}

	void setRemoved(boolean a_removed) {
		removed = a_removed;
	}
	
	boolean isRemoved() {
		return removed;
	}

	void setPendingIntent(PendingIntent a_intent) {
		pendingIntent = a_intent;
	}

	PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	boolean hasPendingIntent() {
		return pendingIntent != null;
	}
	
	/**
	 * Order matters because importFromStrings reads the same 18 positions; the PendingIntent, the
	 * removal marker and the event coordinates are not included.
	 */
	public List<String> toStringList() {
		
 	    List<String> result = new ArrayList<String>();

 	    result.add(String.valueOf(getId()));
 	    result.add(String.valueOf(getKind()));
 	    result.add(String.valueOf(getSequence()));
 	    result.add(String.valueOf(getRepeats()));
 	    result.add(String.valueOf(isEnabled()));
 	    result.add(getRawTitle());
 	    result.add(getRawSubtitle());
 	    result.add(getSummary());
 	    result.add(getSubtitle());
		result.add(getStartTime());
		result.add(getEndTime());
		result.add(String.valueOf(getLatitude()));
		result.add(String.valueOf(getLongitude()));
		result.add(String.valueOf(getDistance()));
		result.add(String.valueOf(getSpeed()));
		result.add(String.valueOf(getPriority()));
		result.add(String.valueOf(getFlags()));
		result.add(String.valueOf(isUpdated()));
		
		return result;
	}

	public void importFromStrings(List<String> a_list) {
 		
		// Any other size logs a warning and leaves every field as it was; the flags and updated
		// entries restore state directly.
		if (a_list.size() == 18) {
			setId(AppUtils.parseInt(a_list.get(0)));
			setKind(AppUtils.parseInt(a_list.get(1)));
			setSequence(AppUtils.parseInt(a_list.get(2)));
			setRepeats(AppUtils.parseInt(a_list.get(3)));
			setEnabled(AppUtils.parseBoolean(a_list.get(4)));
			// Empty title or body entries keep the current text because of the checks in the
			// setters.
			setTitle(a_list.get(5));
			setBody(a_list.get(6));
			setSummary(a_list.get(7));
			setSubtitle(a_list.get(8));
			setStartTime(a_list.get(9));
			setEndTime(a_list.get(10));
			setLatitude(AppUtils.parseDouble(a_list.get(11)));
			setLongitude(AppUtils.parseDouble(a_list.get(12)));
			setDistance(AppUtils.parseFloat(a_list.get(13)));
			setSpeed(AppUtils.parseFloat(a_list.get(14)));
			setPriority(AppUtils.parseInt(a_list.get(15)));
			setFlags(AppUtils.parseInt(a_list.get(16)));
			setUpdated(AppUtils.parseBoolean(a_list.get(17)));
		}
		else {
			Logger.logWarning("List size mismatch, notification data not imported!");
		}
	}

}
