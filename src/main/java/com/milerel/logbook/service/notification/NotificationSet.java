/*
 * One server response: a GeoArea that always exists and a mutable item list, which
 * AlarmScheduler.mergeItems trims in place.
 */
package com.milerel.logbook.service.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationSet {
	
	private final GeoArea area;
	private final List<Notification2> items;
	
	public NotificationSet() {
		area = new GeoArea();
		items = new ArrayList<Notification2>();
	}
	
	public GeoArea getArea() {
		return area;
	}
	
	public List<Notification2> getItems() {
		return items;
	}

}
