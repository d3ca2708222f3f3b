package com.milerel.logbook.service.trip;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerel.logbook.service.car.CarData2;
import com.milerel.logbook.service.data.DriverSummary;
import com.milerel.logbook.util.AppUtils;

import java.util.Comparator;

/**
 * Trip snapshot passed between components as a Parcelable. Equality and hash use only name, so two
 * trips with the same name count as equal whatever their other fields hold. Sorting as a
 * Comparator uses startTime instead.
 */
public class RecentTripData implements Parcelable, Comparator<RecentTripData> {
	private int tripId;
	private String name = "";
	private int startOdometer;
	private int endOdometer;
	private String startDate = "";
	private long startTime;
	private String endDate = "";
	private long endTime;
	private float fuel;
	private int score;
	/**
	 * vehicle and identity are never replaced. setVehicle and setIdentity copy into them, and the
	 * Parcel constructor fills them field by field, so anyone holding a reference always sees the
	 * same instances.
	 */
	private final CarData2 vehicle = new CarData2();
	private final DriverSummary identity = new DriverSummary();
	private String note = "";
	private String remark = "";
	private int eventCount;
	private int warnings;
	private float avgSpeed;
	private float maxSpeed;
	private float totalDistance;
	private int ecoScore;
	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;
	private int brakeEvents;
	private int accelEvents;
	private int corneringEvents;
	private int idleCount;
	private int overspeedCount;
	private int rpmWarnings;
	private int sampleCount;

	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<RecentTripData> CREATOR = new Parcelable.Creator()
	{

		@Override
		public RecentTripData createFromParcel(Parcel in)
		{
			return new RecentTripData(in);
		}

		@Override
		public RecentTripData[] newArray(int size)
		{
			return new RecentTripData[size];
		}
	};

	public RecentTripData()
	{
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field on one side without the other shifts every later value.
	 */
	private RecentTripData(final Parcel in)
	{
		this.tripId = in.readInt();
		this.name = in.readString();
		this.startOdometer = in.readInt();
		this.endOdometer = in.readInt();
		this.startDate = in.readString();
		this.startTime = in.readLong();
		this.endDate = in.readString();
		this.endTime = in.readLong();
		this.fuel = in.readFloat();
		this.score = in.readInt();
		// Of the vehicle, only id, make, model, trim and plate number travel through the Parcel.
		// Of the identity, only id and name do.
		this.vehicle.setId(in.readInt());
		this.vehicle.setMake(in.readString());
		this.vehicle.setModel(in.readString());
		this.vehicle.setTrim(in.readString());
		this.vehicle.setPlateNumber(in.readString());
		this.eventCount = in.readInt();
		this.identity.setTimestamp(in.readLong());
		this.identity.setText(in.readString());
		this.warnings = in.readInt();
		this.note = in.readString();
		this.remark = in.readString();
		this.avgSpeed = in.readFloat();
		this.maxSpeed = in.readFloat();
		this.totalDistance = in.readFloat();
		this.ecoScore = in.readInt();
		this.startLatitude = in.readDouble();
		this.startLongitude = in.readDouble();
		this.endLatitude = in.readDouble();
		this.endLongitude = in.readDouble();
		this.brakeEvents = in.readInt();
		this.accelEvents = in.readInt();
		this.corneringEvents = in.readInt();
		this.idleCount = in.readInt();
		this.overspeedCount = in.readInt();
		this.rpmWarnings = in.readInt();
		this.sampleCount = in.readInt();
	}

	/**
	 * Uses only its arguments, never this, so any instance can serve as the comparator.
	 */
	@Override
	public int compare(RecentTripData tripData1, RecentTripData tripData2)
	{
		return compareStartTime(tripData1, tripData2);
	}

	public int compareStartTime(RecentTripData td1, RecentTripData td2)
	{
		// A null on either side compares as equal instead of throwing.
		if (td1 == null || td2 == null)
		{
			return 0;
		}
		// Orders by ascending startTime, so a trip starting at 1000 sorts before one starting at
		// 2500.
		return Long.compare(td1.getStartTime(), td2.getStartTime());
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * This write order is the format the Parcel constructor reads back, so keep the two lists
	 * identical.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.tripId);
		dest.writeString(this.name);
		dest.writeInt(this.startOdometer);
		dest.writeInt(this.endOdometer);
		dest.writeString(this.startDate);
		dest.writeLong(this.startTime);
		dest.writeString(this.endDate);
		dest.writeLong(this.endTime);
		dest.writeFloat(this.fuel);
		dest.writeInt(this.score);
		dest.writeInt(this.vehicle.getId());
		dest.writeString(this.vehicle.getMake());
		dest.writeString(this.vehicle.getModel());
		dest.writeString(this.vehicle.getTrim());
		dest.writeString(this.vehicle.getPlateNumber());
		dest.writeInt(this.eventCount);
		dest.writeLong(this.identity.getTimestamp());
		dest.writeString(this.identity.getText());
		dest.writeInt(this.warnings);
		dest.writeString(this.note);
		dest.writeString(this.remark);
		dest.writeFloat(this.avgSpeed);
		dest.writeFloat(this.maxSpeed);
		dest.writeFloat(this.totalDistance);
		dest.writeInt(this.ecoScore);
		dest.writeDouble(this.startLatitude);
		dest.writeDouble(this.startLongitude);
		dest.writeDouble(this.endLatitude);
		dest.writeDouble(this.endLongitude);
		dest.writeInt(this.brakeEvents);
		dest.writeInt(this.accelEvents);
		dest.writeInt(this.corneringEvents);
		dest.writeInt(this.idleCount);
		dest.writeInt(this.overspeedCount);
		dest.writeInt(this.rpmWarnings);
		dest.writeInt(this.sampleCount);
	}

	/**
	 * Hashes name alone to stay consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		RecentTripData other = (RecentTripData) obj;
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else
		{
			if (!name.equals(other.name))
			{
				return false;
			}
		}
		return true;
	}

	public void setTripId(int tripId)
	{
		this.tripId = tripId;
	}

	public int getTripId()
	{
		return tripId;
	}

	public void setName(String name)
	{
		this.name = AppUtils.nullToEmpty(name);
	}

	public String getName()
	{
		return this.name;
	}

	public void setStartOdometer(int startOdometer)
	{
		this.startOdometer = startOdometer;
	}

	public int getStartOdometer()
	{
		return this.startOdometer;
	}

	public void setEndOdometer(int EndOdometer)
	{
		this.endOdometer = EndOdometer;
	}

	/**
	 * Also recomputes startTime from the same string, so startDate and startTime stay in step when
	 * set through here.
	 */
	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
		this.startTime = AppUtils.parseLong(this.startDate);
	}

	public String getStartDate()
	{
		return this.startDate;
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	/**
	 * Works like setStartDate: endTime follows endDate.
	 */
	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
		this.endTime = AppUtils.parseLong(this.endDate);
	}

	public String getEndDate()
	{
		return this.endDate;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	public void setFuel(float fuel)
	{
		this.fuel = fuel;
	}

	public float getFuel()
	{
		return this.fuel;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public int getScore()
	{
		return this.score;
	}

	/**
	 * A null argument is ignored and the current vehicle data is kept.
	 */
	public void setVehicle(CarData2 vehicle)
	{
		if (vehicle != null)
		{
			this.vehicle.copyFrom(vehicle);
		}
	}

	/**
	 * A null argument is ignored and the current identity data is kept.
	 */
	public void setIdentity(DriverSummary user)
	{
		if (user != null)
		{
			this.identity.copyFrom(user);
		}
	}

	public void setEventCount(int eventCount)
	{
		this.eventCount = eventCount;
	}

	public void setWarnings(int warnings)
	{
		this.warnings = warnings;
	}

	public int getWarnings()
	{
		return this.warnings;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public String getNote()
	{
		return this.note;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setAvgSpeed(float avgSpeed)
	{
		this.avgSpeed = avgSpeed;
	}

	public float getAvgSpeed()
	{
		return this.avgSpeed;
	}

	public void setMaxSpeed(float maxSpeed)
	{
		this.maxSpeed = maxSpeed;
	}

	public float getMaxSpeed()
	{
		return this.maxSpeed;
	}

	public void setTotalDistance(float totalDistance)
	{
		this.totalDistance = totalDistance;
	}

	public float getTotalDistance()
	{
		return this.totalDistance;
	}

	public void setEcoScore(int ecoScore)
	{
		this.ecoScore = ecoScore;
	}

	public int getEcoScore()
	{
		return this.ecoScore;
	}

	public void setStartLatitude(double latitude)
	{
		this.startLatitude = latitude;
	}

	public double getStartLatitude()
	{
		return this.startLatitude;
	}

	public void setStartLongitude(double longitude)
	{
		this.startLongitude = longitude;
	}

	public double getStartLongitude()
	{
		return this.startLongitude;
	}

	public void setEndLatitude(double latitude)
	{
		this.endLatitude = latitude;
	}

	public double getEndLatitude()
	{
		return this.endLatitude;
	}

	public void setEndLongitude(double longitude)
	{
		this.endLongitude = longitude;
	}

	public double getEndLongitude()
	{
		return this.endLongitude;
	}

	public void setBrakeEvents(int brakeEvents)
	{
		this.brakeEvents = brakeEvents;
	}

	public int getBrakeEvents()
	{
		return this.brakeEvents;
	}

	public void setAccelEvents(int accelEvents)
	{
		this.accelEvents = accelEvents;
	}

	public int getAccelEvents()
	{
		return this.accelEvents;
	}

	public void setCorneringEvents(int corneringEvents)
	{
		this.corneringEvents = corneringEvents;
	}

	public int getCorneringEvents()
	{
		return this.corneringEvents;
	}

	public void setIdleCount(int idleCount)
	{
		this.idleCount = idleCount;
	}

	public int getIdleCount()
	{
		return this.idleCount;
	}

	public void setOverspeedCount(int overspeedCount)
	{
		this.overspeedCount = overspeedCount;
	}

	public int getOverspeedCount()
	{
		return this.overspeedCount;
	}

	public void setRpmWarnings(int rpmWarnings)
	{
		this.rpmWarnings = rpmWarnings;
	}

	public int getRpmWarnings()
	{
		return this.rpmWarnings;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public int getSampleCount()
	{
		return this.sampleCount;
	}

	/**
	 * A trip counts as empty only when both speeds are exactly zero and no samples were taken. Any
	 * nonzero value among the three makes it non-empty.
	 */
	public boolean isEmpty()
	{
		return this.avgSpeed == 0.0f && this.maxSpeed == 0.0f && this.sampleCount == 0;
	}
}
