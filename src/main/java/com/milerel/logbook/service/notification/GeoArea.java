/*
 * Plain holder for a circle's centre latitude and longitude and its integer radius, which
 * AlarmScheduler passes to addProximityAlert for the area alert.
 */
package com.milerel.logbook.service.notification;

public class GeoArea {
	
	private double latitude;
	private double longitude;
	private int radius;
		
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
	
	public void setRadius(int a_radius) {
		radius = a_radius;
	}
	
	public int getRadius() {
		return radius;
	}

}
