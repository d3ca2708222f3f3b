/*
 * Realm model copy of an event's TripRecordData: driver and account ids, a version, and seven trip
 * counters. All fields start at 0, unlike the -1 defaults in TripCounters, and copyFrom overwrites
 * every field each time it is called.
 */
package com.milerel.logbook.service.trip.model;

import com.milerel.protocol.TripRecordData;

import io.realm.RealmObject;

/**
 * The Data Class for trip info part of persistent event data record.
 */
public class TripInfo extends RealmObject
{
    private int driverId;
    private int accountId;

    private int version;

    private int engineBrakeCount;
    private int engineBrakeTime;
    private int stopsCount;
    private int idlingTime;
    private int heavySpeedup;
    private int heavyBrake;
    private int totalRpmCount;

    public TripInfo()
    {
        setDriverId(0);
        setAccountId(0);
        setVersion(0);
        setEngineBrakeCount(0);
        setEngineBrakeTime(0);
        setStopsCount(0);
        setIdlingTime(0);
        setHeavySpeedup(0);
        setHeavyBrake(0);
        setTotalRpmCount(0);
    }

    /**
     * Copies all ten fields with no null handling, so tripData must be non-null; EventRecord calls
     * this only for a non-null trip part.
     */
    void copyFrom(TripRecordData tripData)
    {
        this.setDriverId(tripData.getDriverId());
        this.setAccountId(tripData.getAccountId());

        this.setVersion(tripData.getVersion());
        // The counters go straight into their same-named fields, so these values replace the
        // initial zeros entirely.
        this.setEngineBrakeCount(tripData.getEngineBrakeCount());
        this.setEngineBrakeTime(tripData.getEngineBrakeTime());

        this.setStopsCount(tripData.getStopsCount());
        this.setIdlingTime(tripData.getIdlingTime());
        this.setHeavySpeedup(tripData.getHeavySpeedup());

        this.setHeavyBrake(tripData.getHeavyBrake());
        this.setTotalRpmCount(tripData.getTotalRpmCount());
    }

    public int a()
    {
        return driverId;
    }

    /**
     * Setters are public so that Realm objects created through createObject can be filled one
     * field at a time.
     */
    public void setDriverId(int driverId)
    {
        this.driverId = driverId;
    }

    public int b()
    {
        return accountId;
    }

    public void setAccountId(int accountId)
    {
        this.accountId = accountId;
    }

    public int l_()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public int d()
    {
        return engineBrakeCount;
    }

    public void setEngineBrakeCount(int engineBrakeCount)
    {
        this.engineBrakeCount = engineBrakeCount;
    }

    public int e()
    {
        return engineBrakeTime;
    }

    public void setEngineBrakeTime(int engineBrakeTime)
    {
        this.engineBrakeTime = engineBrakeTime;
    }

    public int f()
    {
        return stopsCount;
    }

    public void setStopsCount(int stopsCount)
    {
        this.stopsCount = stopsCount;
    }

    public int g()
    {
        return idlingTime;
    }

    public void setIdlingTime(int idlingTime)
    {
        this.idlingTime = idlingTime;
    }

    public int h()
    {
        return heavySpeedup;
    }

    public void setHeavySpeedup(int heavySpeedup)
    {
        this.heavySpeedup = heavySpeedup;
    }

    public int i()
    {
        return heavyBrake;
    }

    public void setHeavyBrake(int heavyBrake)
    {
        this.heavyBrake = heavyBrake;
    }

    public int j()
    {
        return totalRpmCount;
    }

    public void setTotalRpmCount(int totalRpmCount)
    {
        this.totalRpmCount = totalRpmCount;
    }

}
