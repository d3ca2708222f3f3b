/*
 * Holds one trip's title, description, location and non-negative speed and rpm limits behind plain
 * accessors.
 */
package com.milerel.logbook.service.trip;

public class TripDetails
{
	private String title;
	private String description;
	private int speedLimit;
	private int rpmLimit;
	private double latitude;
	private double longitude;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setSpeedLimit(int speedLimit)
	{
		// A negative limit is stored as 0, so -20 becomes 0. Zero and positive values pass
		// unchanged. setRpmLimit does the same.
		this.speedLimit = Math.max(speedLimit, 0);
	}

	public void setRpmLimit(int rpm)
	{
		this.rpmLimit = Math.max(rpm, 0);
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getDescription()
	{
		return this.description;
	}

	/**
	 * The two limit getters are package-private, unlike the other getters.
	 */
	int getSpeedLimit()
	{
		return speedLimit;
	}

	int getRpmLimit()
	{
		return rpmLimit;
	}

	public double getLatitude()
	{
		return this.latitude;
	}

	public double getLongitude()
	{
		return this.longitude;
	}
}
