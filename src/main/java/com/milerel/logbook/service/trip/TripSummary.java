/*
 * Holds and accumulates one trip's summary: ids, scores, consumption, start and stop times as
 * strings, start and end points, speeds, driving-event counters and a running rpm sum. It also
 * holds a vin and pid masks that are hidden by a flag rather than erased when set empty. Counters
 * grow through public increment and add methods, while their plain setters are package-private.
 * copyFrom fills the measurement fields from another summary, and reset clears them.
 */
package com.milerel.logbook.service.trip;

import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.GeoPoint;

import java.util.Comparator;

/**
 * Equality uses name only, while ordering as a Comparator uses startTime, so two summaries can be
 * equal yet sort apart.
 */
public class TripSummary implements Comparator<TripSummary>
{

	private String name = "";
	private int carId;
	private int driverId;
	private int serverId;
	private int accountId;
	private int looperScore;
	private int avgLooperScore;
	private float fuelConsumption;
	private float totalConsumption;
	private int purpose = 0;
	private float avgSpeed;
	private int topSpeed;
	private float tripDistance;
	private String info = "";
	/**
	 * Initial values are a cost center of "0" and a fixed allowance label. Nothing here restores
	 * them once they are changed.
	 */
	private String costCenterId = "0";
	private String allowanceLabel = "Default allowance";
	private String startTime = "";
	private String stopTime = "";
	private GeoPoint startPoint = new GeoPoint();
	private GeoPoint endPoint = new GeoPoint();
	private int engineBrakingCount;
	private String vin = "";
	private String pidMask = "";
	private String pidMask01 = "";
	private String pidMask09 = "";
	private String tag = "";
	/**
	 * changed starts false, and only setVin and setPidMasks assign it.
	 */
	private boolean changed;
	/**
	 * hasVin and hasPidMask gate the getters, so a stored vin or mask reads as "" while its flag
	 * is false.
	 */
	private boolean hasVin;
	private boolean hasPidMask;
	/**
	 * fromSettings has no setter. Only the boolean constructor and copyFrom set it.
	 */
	private boolean fromSettings;
	/**
	 * Empty by default, so isFlag is false until "true" is stored.
	 */
	private String flagText = "";
	private int engineBrakingTime;
	private int stopsCount;
	private int idlingTime;
	private int heavyAccelerationCount;
	private int heavyBrakingCount;
	private int rpmCount;
	/**
	 * Kept as a pair: addRpm raises both, and setRpmCount with setRpmSum must stay consistent for
	 * getAverageRpm.
	 */
	private long rpmSum;
	private boolean dirty;

	public TripSummary()
	{
	}

	public TripSummary(boolean isFromSettings)
	{
		this.fromSettings = isFromSettings;
	}

	@Override
	public int compare(TripSummary tripData1, TripSummary tripData2)
	{
		return compareStartTime(tripData1, tripData2);
	}

	/**
	 * Compares startTime strings lexicographically. A null argument compares as equal.
	 */
	public int compareStartTime(TripSummary td1, TripSummary td2)
	{
		if (td1 == null || td2 == null)
		{
			return 0;
		}

		// An empty start time sorts before any non-empty one, and "9" sorts after "10", because
		// digits compare as text.
		return td1.getStartTime().compareTo(td2.getStartTime());
	}

	@Override
	public boolean equals(Object o)
	{
		// Uses instanceof rather than a class check, so a subclass instance with the same name
		// also counts as equal.
		if (o instanceof TripSummary)
		{
			TripSummary other = (TripSummary) o;
			if (this.getName().equals(other.getName()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Hashes the name alone, consistent with equals.
		return this.getName() == null ? 0 : this.getName().hashCode();
	}

	/**
	 * Start and end points are shared with the source, not copied, and changed and dirty are left
	 * as they are. Without isDetailed, vin, pidMask, pidMask01, pidMask09 and their has flags keep
	 * this object's values.
	 */
	public void copyFrom(TripSummary trip, boolean isDetailed)
	{
		this.name = trip.getName();
		this.carId = trip.getCarId();
		this.driverId = trip.getDriverId();
		this.serverId = trip.getServerId();
		this.accountId = trip.getAccountId();
		this.looperScore = trip.getLooperScore();
		this.avgLooperScore = trip.getAvgLooperScore();
		this.fuelConsumption = trip.getFuelConsumption();
		this.totalConsumption = trip.getTotalConsumption();
		this.purpose = trip.getPurpose();
		this.info = trip.getInfo();
		this.costCenterId = trip.getCostCenterId();
		this.allowanceLabel = trip.getAllowanceLabel();
		this.startTime = trip.getStartTime();
		this.stopTime = trip.getStopTime();
		// getAvgSpeed zeroes an infinite avgSpeed in the source object itself before the value is
		// copied.
		this.avgSpeed = trip.getAvgSpeed();
		this.topSpeed = trip.getTopSpeed();
		this.tripDistance = trip.getTripDistance();
		this.startPoint = trip.getStartPoint();
		this.endPoint = trip.getEndPoint();
		this.engineBrakingCount = trip.getEngineBrakingCount();
		this.engineBrakingTime = trip.getEngineBrakingTime();
		this.stopsCount = trip.getStopsCount();
		this.idlingTime = trip.getIdlingTime();
		this.heavyAccelerationCount = trip.getHeavyAccelerationCount();
		this.heavyBrakingCount = trip.getHeavyBrakingCount();
		this.rpmCount = trip.getRpmCount();
		this.rpmSum = trip.getRpmSum();
		this.tag = trip.getTag();
		this.flagText = trip.getFlagText();
		this.fromSettings = trip.isFromSettings();

		if (isDetailed)
		{
			// Reads through the gated getters, so a source whose hasVin is false yields "" and
			// hasVin here becomes false too. The masks behave the same way.
			this.vin = trip.getVin();
			this.hasVin = !AppUtils.isNullOrEmpty(this.vin);
			this.pidMask = trip.getPidMask();
			this.pidMask01 = trip.getPidMask01();
			this.pidMask09 = trip.getPidMask09();
			this.hasPidMask = !AppUtils.isNullOrEmpty(this.pidMask);
		}
	}

	/**
	 * Clears trip measurements only. Driver, server and account ids, purpose, info, cost center,
	 * allowance label, vin, pidMask, flag text, fromSettings and dirty keep their values.
	 */
	public void reset()
	{
		// hasVin, hasPidMask and changed also keep their values.
		this.name = "";
		this.carId = 0;
		this.looperScore = 0;
		this.avgLooperScore = 0;
		this.fuelConsumption = 0.0f;
		this.totalConsumption = 0.0f;
		this.startTime = "";
		this.stopTime = "";
		this.avgSpeed = 0.0f;
		this.topSpeed = 0;
		this.tripDistance = 0.0f;
		// Fresh points are created instead of zeroing the old ones, so a GeoPoint shared with
		// another summary through copyFrom is left unchanged.
		this.startPoint = new GeoPoint(0.0, 0.0);
		this.endPoint = new GeoPoint(0.0, 0.0);
		this.engineBrakingCount = 0;
		this.engineBrakingTime = 0;
		this.stopsCount = 0;
		this.idlingTime = 0;
		this.heavyAccelerationCount = 0;
		this.heavyBrakingCount = 0;
		this.rpmCount = 0;
		this.rpmSum = 0L;
		this.tag = "";
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setCarId(int carId)
	{
		this.carId = carId;
	}

	public int getCarId()
	{
		return this.carId;
	}

	public void setDriverId(int driverId)
	{
		this.driverId = driverId;
	}

	public int getDriverId()
	{
		return this.driverId;
	}

	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}

	public int getServerId()
	{
		return this.serverId;
	}

	public void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	public int getAccountId()
	{
		return this.accountId;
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

	public int getAvgLooperScore()
	{
		return this.avgLooperScore;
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

	public void setCostCenterId(String costCenterId)
	{
		this.costCenterId = costCenterId;
	}

	public String getCostCenterId()
	{
		return this.costCenterId;
	}

	public void setAllowanceLabel(String allowanceLabel)
	{
		this.allowanceLabel = allowanceLabel;
	}

	public String getAllowanceLabel()
	{
		return this.allowanceLabel;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public String getStartTime()
	{
		return this.startTime;
	}

	public void setStopTime(String stopTime)
	{
		this.stopTime = stopTime;
	}

	public String getStopTime()
	{
		return this.stopTime;
	}

	public void setAvgSpeed(float avgSpeed)
	{
		this.avgSpeed = avgSpeed;
	}

	public float getAvgSpeed()
	{
		// Only positive or negative infinity is replaced, and the replacement is stored. NaN is
		// returned unchanged.
		if (Float.isInfinite(this.avgSpeed))
		{
			this.avgSpeed = 0.0f;
		}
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

	public void setTripDistance(float tripDistance)
	{
		this.tripDistance = tripDistance;
	}

	public float getTripDistance()
	{
		return this.tripDistance;
	}

	public void setStartPoint(GeoPoint point)
	{
		this.startPoint = point;
	}

	public GeoPoint getStartPoint()
	{
		return this.startPoint;
	}

	public void setEndPoint(GeoPoint endPoint)
	{
		this.endPoint = endPoint;
	}

	public GeoPoint getEndPoint()
	{
		return this.endPoint;
	}

	public void incrementEngineBrakingCount()
	{
		this.engineBrakingCount++;
	}

	void setEngineBrakingCount(int engineBrakingCount)
	{
		this.engineBrakingCount = engineBrakingCount;
	}

	public int getEngineBrakingCount()
	{
		return this.engineBrakingCount;
	}

	/**
	 * duration is added as given, so a negative value lowers the total.
	 */
	public void addEngineBrakingTime(int duration)
	{
		this.engineBrakingTime += duration;
	}

	void setEngineBrakingTime(int engineBrakingTime)
	{
		this.engineBrakingTime = engineBrakingTime;
	}

	public int getEngineBrakingTime()
	{
		return this.engineBrakingTime;
	}

	public void incrementStopsCount()
	{
		this.stopsCount++;
	}

	void setStopsCount(int stopsCount)
	{
		this.stopsCount = stopsCount;
	}

	public int getStopsCount()
	{
		return this.stopsCount;
	}

	public void addIdlingTime(int idlingTime)
	{
		this.idlingTime += idlingTime;
	}

	void setIdlingTime(int idlingTime)
	{
		this.idlingTime = idlingTime;
	}

	public int getIdlingTime()
	{
		return this.idlingTime;
	}

	public void incrementHeavyAccelerationCount()
	{
		this.heavyAccelerationCount++;
	}

	void setHeavyAccelerationCount(int heavyAccelerationCount)
	{
		this.heavyAccelerationCount = heavyAccelerationCount;
	}

	public int getHeavyAccelerationCount()
	{
		return this.heavyAccelerationCount;
	}

	public void incrementHeavyBrakingCount()
	{
		this.heavyBrakingCount++;
	}

	void setHeavyBrakingCount(int heavyBrakingCount)
	{
		this.heavyBrakingCount = heavyBrakingCount;
	}

	public int getHeavyBrakingCount()
	{
		return this.heavyBrakingCount;
	}

	/**
	 * rpmSum is a long, so the total can pass the int range.
	 */
	public void addRpm(int value)
	{
		this.rpmCount++;
		this.rpmSum += value;
	}

	void setRpmCount(int rpmCount)
	{
		this.rpmCount = rpmCount;
	}

	/**
	 * Package-private; copyFrom reads it from the source.
	 */
	int getRpmCount()
	{
		return this.rpmCount;
	}

	void setRpmSum(long rpmSum)
	{
		this.rpmSum = rpmSum;
	}

	long getRpmSum()
	{
		return this.rpmSum;
	}

	public int getAverageRpm()
	{
		if (this.rpmCount > 0)
		{
			// Gives the rounded mean: 7500 over 3 gives 2500, and 10 over 4 gives 2.5, which
			// rounds to 3.
			return Math.round(this.rpmSum / (float) this.rpmCount);
		}
		// -1 in both fields means no value is available
		else if (this.rpmSum == -1L && this.rpmCount == -1)
		{
			return -1;
		}

		// Every other case gives 0, including a count of 0 and any negative count outside the -1
		// pair.
		return 0;
	}

	public void setVin(String vin)
	{
		// An empty vin only clears hasVin. The old vin and changed stay, and getVin then
		// returns "".
		if (AppUtils.isNullOrEmpty(vin))
		{
			this.hasVin = false;
		}
		else
		{
			// changed is shared with setPidMasks, so it reflects whichever of the two last
			// received a non-empty value.
			this.changed = !AppUtils.isSameNonEmpty(vin, this.vin);
			this.vin = vin;
			this.hasVin = true;
		}
	}

	public String getVin()
	{
		return this.hasVin ? this.vin : "";
	}

	public boolean hasVinSet()
	{
		return this.hasVin;
	}

	public void setPidMasks(String pidMask, String pidMask01, String pidMask09)
	{
		// As with setVin, an empty pidMask hides pidMask, pidMask01 and pidMask09 without erasing
		// them.
		if (AppUtils.isNullOrEmpty(pidMask))
		{
			this.hasPidMask = false;
		}
		else
		{
			this.changed = !AppUtils.isSameNonEmpty(pidMask, this.pidMask);
			this.pidMask = pidMask;
			// pidMask01 and pidMask09 are stored as given, even when empty, and become visible
			// only through the hasPidMask set by a non-empty pidMask.
			this.pidMask01 = pidMask01;
			this.pidMask09 = pidMask09;
			this.hasPidMask = true;
		}
	}

	public String getPidMask()
	{
		return this.hasPidMask ? this.pidMask : "";
	}

	/**
	 * Private, used by copyFrom, and gated by hasPidMask like getPidMask.
	 */
	private String getPidMask01()
	{
		return this.hasPidMask ? this.pidMask01 : "";
	}

	private String getPidMask09()
	{
		return this.hasPidMask ? this.pidMask09 : "";
	}

	public boolean hasPidMask()
	{
		return this.hasPidMask;
	}

	public boolean hasVinOrPidMask()
	{
		return this.hasVin || this.hasPidMask;
	}

	public boolean isChanged()
	{
		return this.changed;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getTag()
	{
		return this.tag;
	}

	/**
	 * Stores "true" or "false" as text, which getFlagText exposes and copyFrom passes on.
	 */
	public void setFlag(boolean flag)
	{
		if (flag)
		{
			this.flagText = Boolean.TRUE.toString();
		}
		else
		{
			this.flagText = Boolean.FALSE.toString();
		}
	}

	void setFlagText(String flagText)
	{
		this.flagText = flagText;
	}

	/**
	 * Needs an exact, case-sensitive match with "true", so "TRUE" or "" set through setFlagText
	 * reads as false.
	 */
	public boolean isFlag()
	{
		return this.flagText.equals(Boolean.TRUE.toString());
	}

	public String getFlagText()
	{
		return this.flagText;
	}

	public boolean isFromSettings()
	{
		return this.fromSettings;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public boolean isDirty()
	{
		return this.dirty;
	}
}
