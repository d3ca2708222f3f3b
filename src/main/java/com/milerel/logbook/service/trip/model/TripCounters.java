/*
 * Realm model for an event's seven engine counters, filled from an ObdData reading. Each counter
 * starts at -1, and copyFrom sets a counter only when its source reading is non-null. The valid
 * flag depends only on how many of the first three readings were present.
 */
package com.milerel.logbook.service.trip.model;

import com.milerel.protocol.ObdData;

import io.realm.RealmObject;

/**
 * The Data Class, contains summary information measured during trip.
 * Realm model of the engine counters of an event.
 */
public class TripCounters extends RealmObject
{
    private int engineBrakeCount;
    private int engineBrakeTime;
    private int stopsCount;
    private int idlingTime;
    private int heavySpeedup;
    private int heavyBrake;
    private int totalRpmCount;

    // Set to true, when at least two of the first three engine values were parsed
    private boolean valid;

    public TripCounters()
    {
        // -1 marks a counter never filled; a null reading in copyFrom leaves it as it is.
        setEngineBrakeCount(-1);
        setEngineBrakeTime(-1);
        setStopsCount(-1);
        setIdlingTime(-1);
        setHeavySpeedup(-1);
        setHeavyBrake(-1);
        setTotalRpmCount(-1);

        setValid(false);
    }

    /**
     * Example: fuel level and coolant present, engine load null gives parsed 2 and valid true;
     * only throttle, intake, voltage and MAF present gives four counters set but parsed 0, so
     * valid is false. Counters whose reading is null keep whatever value they had, which matters
     * when EventRecord reuses this object.
     */
    void copyFrom(ObdData data)
    {
        int parsed = 0;

        if (data.getFuelLevel() != null)
        {
            // Each reading is unboxed only after its null check, so a missing reading cannot throw
            // here.
            setEngineBrakeCount(data.getFuelLevel());
            ++parsed;
        }
        if (data.getCoolantTemp() != null)
        {
            setEngineBrakeTime(data.getCoolantTemp());
            ++parsed;
        }
        if (data.getEngineLoad() != null)
        {
            setStopsCount(data.getEngineLoad());
            ++parsed;
        }
        if (data.getThrottle() != null)
        {
            // The last four readings fill counters but do not count toward parsed.
            setIdlingTime(data.getThrottle());
        }
        if (data.getIntakeTemp() != null)
        {
            setHeavySpeedup(data.getIntakeTemp());
        }
        if (data.getVoltage() != null)
        {
            setHeavyBrake(data.getVoltage());
        }
        if (data.getMafRate() != null)
        {
            setTotalRpmCount(data.getMafRate());
        }

        // Overwrites any earlier valid flag, so a reused object reflects only the latest copy.
        setValid(parsed >= 2);
    }

    //// Public setup methods of Engine counters
    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public void setEngineBrakeCount(int engineBrakeCount)
    {
        this.engineBrakeCount = engineBrakeCount;
    }

    public void setEngineBrakeTime(int engineBrakeTime)
    {
        this.engineBrakeTime = engineBrakeTime;
    }

    public void setStopsCount(int stopsCount)
    {
        this.stopsCount = stopsCount;
    }

    public void setIdlingTime(int idlingTime)
    {
        this.idlingTime = idlingTime;
    }

    public void setHeavySpeedup(int heavySpeedup)
    {
        this.heavySpeedup = heavySpeedup;
    }

    public void setHeavyBrake(int heavyBrake)
    {
        this.heavyBrake = heavyBrake;
    }

    public void setTotalRpmCount(int totalRpmCount)
    {
        this.totalRpmCount = totalRpmCount;
    }

    //// Public getter methods of Engine counters
    public int getEngineBrakeCount()
    {
        // Each public getter returns the field through its short-named accessor.
        return i();
    }

    public int getEngineBrakeTime()
    {
        return j();
    }

    public int getStopsCount()
    {
        return k();
    }

    public int getIdlingTime()
    {
        return l();
    }

    public int getHeavySpeedup()
    {
        return m();
    }

    public int getHeavyBrake()
    {
        return n();
    }

    public int getTotalRpmCount()
    {
        return o();
    }

    public boolean isValid()
    {
        return p();
    }

    ////// Realm accessors
    public int i()
    {
        return engineBrakeCount;
    }

    public int j()
    {
        return engineBrakeTime;
    }

    public int k()
    {
        return stopsCount;
    }

    public int l()
    {
        return idlingTime;
    }

    public int m()
    {
        return heavySpeedup;
    }

    public int n()
    {
        return heavyBrake;
    }

    public int o()
    {
        return totalRpmCount;
    }

    public boolean p()
    {
        return valid;
    }

}
