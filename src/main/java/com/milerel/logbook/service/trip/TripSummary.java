package com.milerel.logbook.service.trip;

import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.GeoPoint;

import java.util.Comparator;

/**
 * Equality uses name only, while ordering as a Comparator uses region, so two summaries can be
 * equal yet sort apart.
 */
public class TripSummary implements Comparator<TripSummary>
{

	private String name = "";
	private int sequence;
	private int startOdometer;
	private int endOdometer;
	private int fuelUsed;
	private int duration;
	private int distance;
	private float topSpeed;
	private float avgSpeed;
	private int stops = 0;
	private float efficiency;
	private int ecoScore;
	private float score;
	private String carModel = "";
	private String rate = "0";
	private String allowanceLabel = "Default allowance";
	private String region = "";
	private String description = "";
	private GeoPoint startPoint = new GeoPoint();
	private GeoPoint endPoint = new GeoPoint();
	private int warningCount;
	private String date = "";
	private String serial = "";
	private String model = "";
	private String manufacturer = "";
	private String tag = "";
	private boolean changed;
	private boolean hasDate;
	private boolean hasSerial;
	private boolean demo;
	private String flagText = "";
	private int idleSeconds;
	private int overspeedCount;
	private int brakeCount;
	private int accelCount;
	private int corneringCount;
	private int sampleCount;
	private long sampleSum;
	private boolean dirty;

	public TripSummary()
	{
	}

	public TripSummary(boolean isDemo)
	{
		this.demo = isDemo;
	}

	@Override
	public int compare(TripSummary tripData1, TripSummary tripData2)
	{
		return compareRegion(tripData1, tripData2);
	}

	/**
	 * Compares region strings lexicographically. A null argument compares as equal.
	 */
	public int compareRegion(TripSummary td1, TripSummary td2)
	{
		if (td1 == null || td2 == null)
		{
			return 0;
		}

		return td1.getRegion().compareTo(td2.getRegion());
	}

	@Override
	public boolean equals(Object o)
	{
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
		return this.getName() == null ? 0 : this.getName().hashCode();
	}

	/**
	 * Start and end points are shared with the source, not copied, and changed and dirty are left
	 * as they are. Without isDetailed, date, serial, model, manufacturer and their has flags keep
	 * this object's values.
	 */
	public void copyFrom(TripSummary trip, boolean isDetailed)
	{
		this.name = trip.getName();
		this.sequence = trip.getSequence();
		this.startOdometer = trip.getStartOdometer();
		this.endOdometer = trip.getEndOdometer();
		this.fuelUsed = trip.getFuelUsed();
		this.duration = trip.getDuration();
		this.distance = trip.getDistance();
		this.topSpeed = trip.getTopSpeed();
		this.avgSpeed = trip.getAvgSpeed();
		this.stops = trip.getStops();
		this.carModel = trip.getCarModel();
		this.rate = trip.getRate();
		this.allowanceLabel = trip.getAllowanceLabel();
		this.region = trip.getRegion();
		this.description = trip.getDescriptionText();
		this.efficiency = trip.getEfficiency();
		this.ecoScore = trip.getEcoScore();
		this.score = trip.getScore();
		this.startPoint = trip.getStartPoint();
		this.endPoint = trip.getEndPoint();
		this.warningCount = trip.getWarningCount();
		this.idleSeconds = trip.getIdleSeconds();
		this.overspeedCount = trip.getOverspeedCount();
		this.brakeCount = trip.getBrakeCount();
		this.accelCount = trip.getAccelCount();
		this.corneringCount = trip.getCorneringCount();
		this.sampleCount = trip.getSampleCount();
		this.sampleSum = trip.getSampleSum();
		this.tag = trip.getTag();
		this.flagText = trip.getFlagText();
		this.demo = trip.isDemo();

		if (isDetailed)
		{
			// The source getters return "" when their has flag is off, so the flags here come out
			// false in that case.
			this.date = trip.getDate();
			this.hasDate = !AppUtils.isNullOrEmpty(this.date);
			this.serial = trip.getSerial();
			this.model = trip.getModel();
			this.manufacturer = trip.getManufacturer();
			this.hasSerial = !AppUtils.isNullOrEmpty(this.serial);
		}
	}

	/**
	 * Clears trip measurements only. Odometers, fuel, car model, rate, allowance label, date,
	 * serial, flag text, demo and dirty keep their values.
	 */
	public void reset()
	{
		this.name = "";
		this.sequence = 0;
		this.duration = 0;
		this.distance = 0;
		this.topSpeed = 0.0f;
		this.avgSpeed = 0.0f;
		this.region = "";
		this.description = "";
		this.efficiency = 0.0f;
		this.ecoScore = 0;
		this.score = 0.0f;
		this.startPoint = new GeoPoint(0.0, 0.0);
		this.endPoint = new GeoPoint(0.0, 0.0);
		this.warningCount = 0;
		this.idleSeconds = 0;
		this.overspeedCount = 0;
		this.brakeCount = 0;
		this.accelCount = 0;
		this.corneringCount = 0;
		this.sampleCount = 0;
		this.sampleSum = 0L;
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

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public int getSequence()
	{
		return this.sequence;
	}

	public void setStartOdometer(int startOdometer)
	{
		this.startOdometer = startOdometer;
	}

	public int getStartOdometer()
	{
		return this.startOdometer;
	}

	public void setEndOdometer(int endOdometer)
	{
		this.endOdometer = endOdometer;
	}

	public int getEndOdometer()
	{
		return this.endOdometer;
	}

	public void setFuelUsed(int fuelUsed)
	{
		this.fuelUsed = fuelUsed;
	}

	public int getFuelUsed()
	{
		return this.fuelUsed;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public void setDistance(int distance)
	{
		this.distance = distance;
	}

	public int getDistance()
	{
		return this.distance;
	}

	public void setTopSpeed(float topSpeed)
	{
		this.topSpeed = topSpeed;
	}

	public float getTopSpeed()
	{
		return this.topSpeed;
	}

	public void setAvgSpeed(float avgSpeed)
	{
		this.avgSpeed = avgSpeed;
	}

	public float getAvgSpeed()
	{
		return this.avgSpeed;
	}

	public void setStops(int stops)
	{
		this.stops = stops;
	}

	public int getStops()
	{
		return this.stops;
	}

	public void setCarModel(String carModel)
	{
		this.carModel = carModel;
	}

	public String getCarModel()
	{
		return this.carModel;
	}

	public void setRate(String rate)
	{
		this.rate = rate;
	}

	public String getRate()
	{
		return this.rate;
	}

	public void setAllowanceLabel(String allowanceLabel)
	{
		this.allowanceLabel = allowanceLabel;
	}

	public String getAllowanceLabel()
	{
		return this.allowanceLabel;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getRegion()
	{
		return this.region;
	}

	public void setDescriptionText(String description)
	{
		this.description = description;
	}

	public String getDescriptionText()
	{
		return this.description;
	}

	public void setEfficiency(float efficiency)
	{
		this.efficiency = efficiency;
	}

	public float getEfficiency()
	{
		// Infinity is stored back as 0 on read, while NaN passes through unchanged.
		if (Float.isInfinite(this.efficiency))
		{
			this.efficiency = 0.0f;
		}
		return this.efficiency;
	}

	public void setEcoScore(int ecoScore)
	{
		this.ecoScore = ecoScore;
	}

	public int getEcoScore()
	{
		return this.ecoScore;
	}

	public void setScore(float score)
	{
		this.score = score;
	}

	public float getScore()
	{
		return this.score;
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

	public void incrementWarningCount()
	{
		this.warningCount++;
	}

	void setWarningCount(int warningCount)
	{
		this.warningCount = warningCount;
	}

	public int getWarningCount()
	{
		return this.warningCount;
	}

	public void addIdleSeconds(int duration)
	{
		this.idleSeconds += duration;
	}

	void setIdleSeconds(int idleSeconds)
	{
		this.idleSeconds = idleSeconds;
	}

	public int getIdleSeconds()
	{
		return this.idleSeconds;
	}

	public void incrementOverspeed()
	{
		this.overspeedCount++;
	}

	void setOverspeedCount(int overspeedCount)
	{
		this.overspeedCount = overspeedCount;
	}

	public int getOverspeedCount()
	{
		return this.overspeedCount;
	}

	public void addBrakeCount(int brakeCount)
	{
		this.brakeCount += brakeCount;
	}

	void setBrakeCount(int brakeCount)
	{
		this.brakeCount = brakeCount;
	}

	public int getBrakeCount()
	{
		return this.brakeCount;
	}

	public void incrementAccel()
	{
		this.accelCount++;
	}

	void setAccelCount(int accelCount)
	{
		this.accelCount = accelCount;
	}

	public int getAccelCount()
	{
		return this.accelCount;
	}

	public void incrementCornering()
	{
		this.corneringCount++;
	}

	void setCorneringCount(int corneringCount)
	{
		this.corneringCount = corneringCount;
	}

	public int getCorneringCount()
	{
		return this.corneringCount;
	}

	/**
	 * sampleSum is a long, so the total can pass the int range.
	 */
	public void addSample(int value)
	{
		this.sampleCount++;
		this.sampleSum += value;
	}

	void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	int getSampleCount()
	{
		return this.sampleCount;
	}

	void setSampleSum(long sampleSum)
	{
		this.sampleSum = sampleSum;
	}

	long getSampleSum()
	{
		return this.sampleSum;
	}

	/**
	 * Rounds to nearest: a sum of 10 over 4 samples gives 2.5, returned as 3, and a sum of 25 over
	 * 4 gives 6. A count below 1 returns 0 unless both fields are -1.
	 */
	public int getAverageSample()
	{
		if (this.sampleCount > 0)
		{
			return Math.round(this.sampleSum / (float) this.sampleCount);
		}
		// -1 in both fields means no value is available
		else if (this.sampleSum == -1L && this.sampleCount == -1)
		{
			return -1;
		}

		return 0;
	}

	public void setDate(String date)
	{
		// An empty date only clears hasDate. The old date and changed stay, and getDate then
		// returns "".
		if (AppUtils.isNullOrEmpty(date))
		{
			this.hasDate = false;
		}
		else
		{
			// changed is shared with setSerialInfo, so it reflects whichever of the two last
			// received a non-empty value.
			this.changed = !AppUtils.isSameNonEmpty(date, this.date);
			this.date = date;
			this.hasDate = true;
		}
	}

	public String getDate()
	{
		return this.hasDate ? this.date : "";
	}

	public boolean hasDateSet()
	{
		return this.hasDate;
	}

	public void setSerialInfo(String serial, String model, String manufacturer)
	{
		// As with setDate, an empty serial hides serial, model and manufacturer without erasing
		// them.
		if (AppUtils.isNullOrEmpty(serial))
		{
			this.hasSerial = false;
		}
		else
		{
			this.changed = !AppUtils.isSameNonEmpty(serial, this.serial);
			this.serial = serial;
			this.model = model;
			this.manufacturer = manufacturer;
			this.hasSerial = true;
		}
	}

	public String getSerial()
	{
		return this.hasSerial ? this.serial : "";
	}

	private String getModel()
	{
		return this.hasSerial ? this.model : "";
	}

	private String getManufacturer()
	{
		return this.hasSerial ? this.manufacturer : "";
	}

	public boolean hasSerial()
	{
		return this.hasSerial;
	}

	public boolean hasDateOrSerial()
	{
		return this.hasDate || this.hasSerial;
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
	 * Stored as the text "true" or "false".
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
	 * Any text other than "true", including an empty one, reads as false.
	 */
	public boolean isFlag()
	{
		return this.flagText.equals(Boolean.TRUE.toString());
	}

	public String getFlagText()
	{
		return this.flagText;
	}

	public boolean isDemo()
	{
		return this.demo;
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
