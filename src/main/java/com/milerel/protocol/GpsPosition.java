/*
 * Holds one GPS fix: latitude and longitude in decimal degrees, scaled speed and dilution values,
 * a validity flag, and the satellite count, fix type and format flags decoded from the same status
 * byte.
 */
package com.milerel.protocol;

public class GpsPosition extends Message2 {

    public enum FixType {
        RESERVED,
        NO_FIX,
        FIX_2D,
        FIX_3D
    }

    protected GpsPosition() {super(19); }

    protected double latitude;
    protected double longitude;
    protected int speed;
    protected int hdop;
    protected int vdop;
    protected boolean valid;

    long timestamp;
    int satellites;
    /**
     * Selects which nibble of the satellite byte held the count.
     */
    boolean highNibbleSats;
    FixType fixType = FixType.RESERVED;
    boolean hasAltitude;
    /**
     * When true, the raw coordinates were plain degrees × 10^6. Otherwise they were degrees and
     * minutes packed together.
     */
    boolean degreesFormat;
    boolean dgpsFlag;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSpeed() {
        return speed;
    }

    public int getHdop() {
        return hdop;
    }

    public int getVdop() {
        return vdop;
    }

    public boolean isValid() {
        return valid;
    }
    }// class GpsPosition
