/*
 * Realm model for one stored event, keyed by its time, with a sequence number, linked Realm
 * objects for engine counters, GPS snapshot, trip info and status, and two string fields.
 * EventReader creates or finds a record by time and then calls copyFrom inside a write
 * transaction, and copyFrom creates each linked object the first time it is needed. The typed
 * getters read through the short-named accessors.
 */
package com.milerel.logbook.service.trip.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The Data Class for all persistent data part of event with user time stamp.
 */
public class EventRecord extends RealmObject implements Comparable
{
    /**
     * One row per time: two events with the same time but different sequences share one row, and
     * the later save overwrites the earlier one.
     */
    @PrimaryKey
    private Long m_ux;
    private Integer sequence;

    private TripCounters engineInfo;
    private TripSnapshot gpsInfo;
    private TripInfo tripInfo;
    private StatusInfo statusInfo;

    /**
     * Readable through k and l, but not set by anything in this class, including copyFrom.
     */
    private String rawData;
    private String remark;

    public EventRecord()
    {
    }

    /**
     * Returns 0 for equal times and -1 otherwise, whichever time is larger; the sequence is
     * ignored.
     */
    public int compareKey(EventRecord rhs)
    {
        // Make records unique by Ux and ignore advantages of sequence!
        int result = -1;

        if (rhs.getUnixTime() == this.getUnixTime())
        {
            result = 0;
        }
        return result;
    }

    // Implementation of 'Comparable' interface
    @Override
    public int compareTo(Object another)
    {
        return compareKey((EventRecord) another);
    }

    public long getUnixTime()
    {
        // Unboxes the stored Long, so a null key throws NullPointerException.
        return e();
    }

    public int getSequence()
    {
        // Unboxes the Integer sequence; a record whose sequence was never set throws
        // NullPointerException here.
        return f();
    }

    public TripCounters getEngineInfo()
    {
        return g();
    }

    public TripSnapshot getGpsInfo()
    {
        return h();
    }

    public void setTripInfo(TripInfo tripInfo)
    {
        this.tripInfo = tripInfo;
    }

    public void setGpsInfo(TripSnapshot gpsInfo)
    {
        this.gpsInfo = gpsInfo;
    }

    public void setEngineInfo(TripCounters engineInfo)
    {
        this.engineInfo = engineInfo;
    }

    public void setStatusInfo(StatusInfo statusInfo)
    {
        this.statusInfo = statusInfo;
    }

    public void setSequence(Integer sequence)
    {
        this.sequence = sequence;
    }

    ////////// Realm accessors
    public Long e()
    {
        return m_ux;
    }

    public Integer f()
    {
        return sequence;
    }

    public TripCounters g()
    {
        return engineInfo;
    }

    public TripSnapshot h()
    {
        return gpsInfo;
    }

    public TripInfo i()
    {
        return tripInfo;
    }

    public StatusInfo j()
    {
        return statusInfo;
    }

    public String k()
    {
        return rawData;
    }

    public String l()
    {
        return remark;
    }
    //////////////////////

    // This method required to copy event data from EventData and save in Realm DB
    public void copyFrom(Realm realm, EventData data)
    {
        // Must run inside a write transaction, since it writes fields and may create objects.
        this.setSequence(data.getSequence());

        // Copy from main data to Realm Objects
        if (data.getEngineInfo() != null)
        {
            // An existing linked object is reused and overwritten in place; a new one is created
            // only when the link is empty.
            if (this.g() == null)
            {
                this.setEngineInfo(realm.createObject(TripCounters.class));
            }
            this.g().copyFrom(data.getEngineInfo());
        }

        if (data.getGpsInfo() != null)
        {
            if (this.h() == null)
            {
                this.setGpsInfo(realm.createObject(TripSnapshot.class));
            }
            this.h().copyFrom(data.getGpsInfo());
        }

        // Parts that are null in the source leave any stored linked object unchanged, so a save
        // never clears an earlier part.
        if (data.getTripInfo() != null)
        {
            if (this.i() == null)
            {
                this.setTripInfo(realm.createObject(TripInfo.class));
            }
            this.i().copyFrom(data.getTripInfo());
        }

        if (data.getStatusInfo() != null)
        {
            if (this.j() == null)
            {
                this.setStatusInfo(realm.createObject(StatusInfo.class));
            }
            this.j().copyFrom(data.getStatusInfo());
        }
    }

}
