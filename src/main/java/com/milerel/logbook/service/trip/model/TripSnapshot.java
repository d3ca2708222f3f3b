/*
 * Realm model of one GPS reading stored with an event: latitude, longitude, speed, heading,
 * satellites and a fix flag. New objects start at zero and false, and copyFrom overwrites every
 * field from a GpsPosition. The public getters read through the short-named accessors.
 */
package com.milerel.logbook.service.trip.model;

import com.milerel.protocol.GpsPosition;

import io.realm.RealmObject;

/**
 * Provide access to GPS data in Realm DataBase in form of GPS Summary.
 */
public class TripSnapshot extends RealmObject
{
    private double latitude;
    private double longitude;
    private int speed;
    private int heading;
    private int satellites;
    private boolean fixValid;

    public TripSnapshot()
    {
        // Fill primary fields by default values
        setLatitude(0);
        setLongitude(0);
        setHeading(0);
        setSpeed(0);
        setSatellites(0);

        setFixValid(false);
    }

    /**
     * Overwrites every field, so a reused object keeps nothing from an earlier copy.
     */
    void copyFrom(GpsPosition data)
    {
        this.setLatitude(data.getLatitude());
        this.setLongitude(data.getLongitude());

        this.setSpeed(data.getSpeed());
        // heading is filled from the position's getHdop value and satellites from its getVdop
        // value, so readers of these fields get those values.
        this.setHeading(data.getHdop());
        this.setSatellites(data.getVdop());

        // fixValid mirrors the position's own validity flag.
        this.setFixValid(data.isValid());
    }

    ////// Public getters
    public double getLatitude()
    {
        // Public getters return each field through its short-named accessor.
        return g();
    }

    public double getLongitude()
    {
        return h();
    }

    public int getSpeed()
    {
        return i();
    }

    public int getHeading()
    {
        return j();
    }

    public int getSatellites()
    {
        return k();
    }

    public boolean isFixValid()
    {
        return l();
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

    public void setFixValid(boolean flag)
    {
        fixValid = flag;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setHeading(int heading)
    {
        this.heading = heading;
    }

    public void setSatellites(int satellites)
    {
        this.satellites = satellites;
    }

    public double g()
    {
        return latitude;
    }

    public double h()
    {
        return longitude;
    }

    public int i()
    {
        return speed;
    }

    public int j()
    {
        return heading;
    }

    public int k()
    {
        return satellites;
    }

    public boolean l()
    {
        return fixValid;
    }

}
