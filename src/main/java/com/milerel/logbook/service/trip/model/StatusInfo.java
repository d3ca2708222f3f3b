/*
 * Realm model for the device status saved with an event: two int values and two flags. A new
 * object starts at zero and false, and copyFrom fills it from a DeviceStatus.
 */
package com.milerel.logbook.service.trip.model;

import com.milerel.protocol.DeviceStatus;

import io.realm.RealmObject;

/**
 * The Data Class for device status that is stored together with event,
 * Realm class version.
 */
public class StatusInfo extends RealmObject
{
    private int primaryValue;
    private int secondaryValue;
    private boolean active;
    private boolean synced;

    public StatusInfo()
    {
        setPrimaryValue(0);
        setSecondaryValue(0);
        setActive(false);
        setSynced(false);
    }

    /**
     * Always sets synced to true, so a false synced flag means the object was never filled from a
     * DeviceStatus.
     */
    void copyFrom(DeviceStatus data)
    {
        setPrimaryValue(data.getFirstValue());
        setSecondaryValue(data.getSecondValue());
        // active takes the status's extended flag.
        setActive(data.isExtended());
        setSynced(true);
    }

    public int a()
    {
        return primaryValue;
    }

    public void setPrimaryValue(int primaryValue)
    {
        this.primaryValue = primaryValue;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public int b()
    {
        return secondaryValue;
    }

    public void setSecondaryValue(int secondaryValue)
    {
        this.secondaryValue = secondaryValue;
    }

    public void setSynced(boolean synced)
    {
        this.synced = synced;
    }

    public boolean c()
    {
        return active;
    }

    public boolean d()
    {
        return synced;
    }
}
