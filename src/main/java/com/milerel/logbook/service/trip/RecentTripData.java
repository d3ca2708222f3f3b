/*
 * Holds the values of one trip: scores, date strings and their numeric times, distance,
 * consumption, speeds, end coordinates and driving-event counts, plus a held vehicle and driver
 * summary. It travels between Android components as a Parcelable. As a Comparator it orders by
 * start time, while equality uses only the name. The date setters keep startTime and endTime in
 * step with their strings.
 */
package com.milerel.logbook.service.trip;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerel.logbook.service.car.CarData2;
import com.milerel.logbook.service.data.DriverSummary;
import com.milerel.logbook.util.AppUtils;

import java.util.Comparator;

public class RecentTripData implements Parcelable, Comparator<RecentTripData> {
	private int serverId;
	private String name = "";
	private int looperScore;
	private int avgLooperScore;
	private String startDate = "";
	/**
	 * Derived from startDate by setStartDate. The comparator orders by this number, not by the
	 * string.
	 */
	private long startTime;
	private String endDate = "";
	private long endTime;
	private float tripDistance;
	private int carId;
	/**
	 * vehicle and identity are final and created here, so they are never null. Their setters fill
	 * these instances instead of replacing them.
	 */
	private final CarData2 vehicle = new CarData2();
	private final DriverSummary identity = new DriverSummary();
	private String info = "";
	private String allowance = "";
	private int driverId;
	private int purpose;
	private float fuelConsumption;
	private float totalConsumption;
	private float avgSpeed;
	private int topSpeed;
	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;
	private int engineBrakingCount;
	private int engineBrakingTime;
	private int stopsCount;
	private int idlingTime;
	private int heavyAccelerationCount;
	private int heavyBrakingCount;
	private int averageRpm;

	/**
	 * The raw Creator type is why the unchecked warning is suppressed. Android calls
	 * createFromParcel to rebuild an instance that writeToParcel wrote.
	 */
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
	 * Reads fields in exactly the order and types that writeToParcel writes them. Adding, removing
	 * or reordering a field in one method without the other shifts every later read. Vehicle and
	 * identity are refilled field by field into their existing instances.
	 */
	private RecentTripData(final Parcel in)
	{
		this.serverId = in.readInt();
		this.name = in.readString();
		this.looperScore = in.readInt();
		this.avgLooperScore = in.readInt();
		this.startDate = in.readString();
		this.startTime = in.readLong();
		this.endDate = in.readString();
		this.endTime = in.readLong();
		this.tripDistance = in.readFloat();
		this.carId = in.readInt();
		this.vehicle.setId(in.readInt());
		this.vehicle.setMake(in.readString());
		this.vehicle.setModel(in.readString());
		this.vehicle.setTrim(in.readString());
		this.vehicle.setPlateNumber(in.readString());
		this.driverId = in.readInt();
		this.identity.setTimestamp(in.readLong());
		this.identity.setText(in.readString());
		this.purpose = in.readInt();
		this.info = in.readString();
		this.allowance = in.readString();
		this.fuelConsumption = in.readFloat();
		this.totalConsumption = in.readFloat();
		this.avgSpeed = in.readFloat();
		this.topSpeed = in.readInt();
		this.startLatitude = in.readDouble();
		this.startLongitude = in.readDouble();
		this.endLatitude = in.readDouble();
		this.endLongitude = in.readDouble();
		this.engineBrakingCount = in.readInt();
		this.engineBrakingTime = in.readInt();
		this.stopsCount = in.readInt();
		this.idlingTime = in.readInt();
		this.heavyAccelerationCount = in.readInt();
		this.heavyBrakingCount = in.readInt();
		this.averageRpm = in.readInt();
	}

	/**
	 * Lets any instance serve as a Comparator that orders trips by ascending startTime.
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
		return Long.compare(td1.getStartTime(), td2.getStartTime());
	}

	/**
	 * 0 means the parcel holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Of the vehicle, only id, make, model, trim and plate number are written. Of the identity,
	 * only timestamp and text are written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.serverId);
		dest.writeString(this.name);
		dest.writeInt(this.looperScore);
		dest.writeInt(this.avgLooperScore);
		dest.writeString(this.startDate);
		dest.writeLong(this.startTime);
		dest.writeString(this.endDate);
		dest.writeLong(this.endTime);
		dest.writeFloat(this.tripDistance);
		dest.writeInt(this.carId);
		dest.writeInt(this.vehicle.getId());
		dest.writeString(this.vehicle.getMake());
		dest.writeString(this.vehicle.getModel());
		dest.writeString(this.vehicle.getTrim());
		dest.writeString(this.vehicle.getPlateNumber());
		dest.writeInt(this.driverId);
		dest.writeLong(this.identity.getTimestamp());
		dest.writeString(this.identity.getText());
		dest.writeInt(this.purpose);
		dest.writeString(this.info);
		dest.writeString(this.allowance);
		dest.writeFloat(this.fuelConsumption);
		dest.writeFloat(this.totalConsumption);
		dest.writeFloat(this.avgSpeed);
		dest.writeInt(this.topSpeed);
		dest.writeDouble(this.startLatitude);
		dest.writeDouble(this.startLongitude);
		dest.writeDouble(this.endLatitude);
		dest.writeDouble(this.endLongitude);
		dest.writeInt(this.engineBrakingCount);
		dest.writeInt(this.engineBrakingTime);
		dest.writeInt(this.stopsCount);
		dest.writeInt(this.idlingTime);
		dest.writeInt(this.heavyAccelerationCount);
		dest.writeInt(this.heavyBrakingCount);
		dest.writeInt(this.averageRpm);
	}

	/**
	 * Hashes the name alone, matching equals, so trips with the same name land in the same hash
	 * bucket and count as one in hash sets.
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
		// The exact class check means an instance of a subclass never equals a RecentTripData,
		// even with the same name.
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

	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}

	public int getServerId()
	{
		return serverId;
	}

	/**
	 * Null becomes an empty string here. The parcel constructor and the other string setters store
	 * what they are given.
	 */
	public void setName(String name)
	{
		this.name = AppUtils.nullToEmpty(name);
	}

	public String getName()
	{
		return this.name;
	}

	public void setLooperScore(int looperScore)
	{
		this.looperScore = looperScore;
	}

	public int getLooperScore()
	{
		return this.looperScore;
	}

	public void setAvgLooperScore(int avgLooperScore)
	{
		this.avgLooperScore = avgLooperScore;
	}

	/**
	 * Also sets startTime from the same text, so the two stay in step. startTime has no setter of
	 * its own.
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
	 * Like setStartDate, this keeps endTime in step with endDate.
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

	public void setTripDistance(float tripDistance)
	{
		this.tripDistance = tripDistance;
	}

	public float getTripDistance()
	{
		return this.tripDistance;
	}

	/**
	 * carId is stored apart from the vehicle's own id. Both are parcelled separately, so they can
	 * differ.
	 */
	public void setCarId(int carId)
	{
		this.carId = carId;
	}

	public int getCarId()
	{
		return this.carId;
	}

	/**
	 * Hands the argument to copyFrom on the held vehicle instead of keeping the reference. Null is
	 * ignored and the current vehicle stays.
	 */
	public void setVehicle(CarData2 vehicle)
	{
		if (vehicle != null)
		{
			this.vehicle.copyFrom(vehicle);
		}
	}

	/**
	 * Works like setVehicle: null is ignored, and otherwise the held identity's copyFrom receives
	 * the argument.
	 */
	public void setIdentity(DriverSummary user)
	{
		if (user != null)
		{
			this.identity.copyFrom(user);
		}
	}

	public void setDriverId(int driverId)
	{
		this.driverId = driverId;
	}

	public void setPurpose(int purpose)
	{
		this.purpose = purpose;
	}

	public int getPurpose()
	{
		return this.purpose;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public String getInfo()
	{
		return this.info;
	}

	/**
	 * Like setInfo, this accepts null, which writeToParcel then passes to writeString.
	 */
	public void setAllowance(String allowance)
	{
		this.allowance = allowance;
	}

	public void setFuelConsumption(float fuelConsumption)
	{
		this.fuelConsumption = fuelConsumption;
	}

	public float getFuelConsumption()
	{
		return this.fuelConsumption;
	}

	public void setTotalConsumption(float totalConsumption)
	{
		this.totalConsumption = totalConsumption;
	}

	public float getTotalConsumption()
	{
		return this.totalConsumption;
	}

	public void setAvgSpeed(float avgSpeed)
	{
		this.avgSpeed = avgSpeed;
	}

	public float getAvgSpeed()
	{
		return this.avgSpeed;
	}

	public void setTopSpeed(int topSpeed)
	{
		this.topSpeed = topSpeed;
	}

	public int getTopSpeed()
	{
		return this.topSpeed;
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

	public void setEngineBrakingCount(int engineBrakingCount)
	{
		this.engineBrakingCount = engineBrakingCount;
	}

	public int getEngineBrakingCount()
	{
		return this.engineBrakingCount;
	}

	public void setEngineBrakingTime(int engineBrakingTime)
	{
		this.engineBrakingTime = engineBrakingTime;
	}

	public int getEngineBrakingTime()
	{
		return this.engineBrakingTime;
	}

	public void setStopsCount(int stopsCount)
	{
		this.stopsCount = stopsCount;
	}

	public int getStopsCount()
	{
		return this.stopsCount;
	}

	public void setIdlingTime(int idlingTime)
	{
		this.idlingTime = idlingTime;
	}

	public int getIdlingTime()
	{
		return this.idlingTime;
	}

	public void setHeavyAccelerationCount(int heavyAccelerationCount)
	{
		this.heavyAccelerationCount = heavyAccelerationCount;
	}

	public int getHeavyAccelerationCount()
	{
		return this.heavyAccelerationCount;
	}

	public void setHeavyBrakingCount(int heavyBrakingCount)
	{
		this.heavyBrakingCount = heavyBrakingCount;
	}

	public int getHeavyBrakingCount()
	{
		return this.heavyBrakingCount;
	}

	public void setAverageRpm(int averageRpm)
	{
		this.averageRpm = averageRpm;
	}

	public int getAverageRpm()
	{
		return this.averageRpm;
	}

	/**
	 * A trip counts as empty only when both consumptions and the average RPM are exactly zero. Any
	 * nonzero value among the three makes it non-empty.
	 */
	public boolean isEmpty()
	{
		return this.fuelConsumption == 0.0f && this.totalConsumption == 0.0f && this.averageRpm == 0;
	}
}
