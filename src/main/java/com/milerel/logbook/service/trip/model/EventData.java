/*
 * Holds one event in memory: its time, its sequence, an OBD part and a GPS part, plus trip and
 * status parts. The trip and status fields are private, only this class could assign them, and it
 * never does, so both stay null. An instance is built either empty or from a stored EventRecord,
 * whose Realm engine and GPS objects get wrapped in TripDelta and TripSummary. The class also
 * works as its own Comparator, ordering by time, and treats two instances as equal when time and
 * sequence match.
 */
package com.milerel.logbook.service.trip.model;

import com.milerel.logbook.service.database.TripDelta;
import com.milerel.logbook.service.database.TripSummary;
import com.milerel.protocol.DeviceStatus;
import com.milerel.protocol.GpsPosition;
import com.milerel.protocol.ObdData;
import com.milerel.protocol.TripRecordData;

import java.util.Comparator;

/**
 * The Data Class for all persistent data part of event with user time stamp.
 */
public class EventData implements Comparator
{
    private long unixTime;
    private int sequence;

    private ObdData engineInfo;
    private GpsPosition gpsInfo;

    private TripRecordData tripInfo = null;
    private DeviceStatus statusInfo = null;

    /**
     * A null record leaves time and sequence at 0 and both parts null.
     */
    EventData(EventRecord e)
    {
        engineInfo = null;
        gpsInfo = null;

        if (e != null)
        {
            unixTime = e.getUnixTime();
            sequence = e.getSequence();

            engineInfo = new TripDelta(e.getEngineInfo());
            gpsInfo = new TripSummary(e.getGpsInfo());
        }
    }

    public EventData()
    {
        engineInfo = null;
        gpsInfo = null;
    }

    /**
     * A positive result means lhs is later, e.g. 1700 - 1650 gives 50; if either side is null, the
     * result is 0, so null sorts as equal to anything.
     */
    public int compareByUnixTime(EventData lhs, EventData rhs)
    {
        int lang = 0;

        if ((lhs != null) && (rhs != null))
        {
            lang = (int) (lhs.getUnixTime() - rhs.getUnixTime());
        }

        return lang;
    }

    // Implementation of 'Comparator' interface
    @Override
    public int compare(Object lhs, Object rhs)
    {
        // Any argument that is not an EventData throws ClassCastException.
        return compareByUnixTime((EventData) lhs, (EventData) rhs);
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean eq = false;

        if (obj instanceof EventData)
        {
            EventData ev = (EventData) obj;

            // Only time and sequence decide equality; the engine and GPS parts are not compared.
            if ((getUnixTime() == ev.getUnixTime()) && (getSequence() == ev.getSequence()))
            {
                eq = true;
            }
        }

        return eq;
    }

    @Override
    public String toString()
    {
        // Gives the time only, so log lines show events by their time.
        return String.valueOf(unixTime);
    }

    public void setUnixTime(long unixTime)
    {
        this.unixTime = unixTime;
    }

    public long getUnixTime()
    {
        return unixTime;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setEngineInfo(ObdData engineInfo)
    {
        this.engineInfo = engineInfo;
    }

    public ObdData getEngineInfo()
    {
        return engineInfo;
    }

    public void setGpsInfo(GpsPosition gpsInfo)
    {
        this.gpsInfo = gpsInfo;
    }

    public GpsPosition getGpsInfo()
    {
        return gpsInfo;
    }

    public TripRecordData getTripInfo()
    {
        return tripInfo;
    }

    public DeviceStatus getStatusInfo()
    {
        return statusInfo;
    }

    public boolean hasAnyData()
    {
        // True when the engine part reports complete or the GPS part reports valid; an event with
        // neither counts as empty.
        return ((engineInfo != null && engineInfo.isComplete()) ||
                (gpsInfo != null && gpsInfo.isValid()));
    }
}
