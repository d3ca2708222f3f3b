package com.milerel.logbook.util;

/** A custom class representing event location and GPS data */
public class GeoPoint {

    //region private properties

    /** Longitude (in degrees) */
    private double longitude;

    /** Latitude (in degrees) */
    private double latitude;

    /** Estimated accuracy */
    private float accuracy = 0f;

    /** Heading at the time of event */
    private float heading = 0f;

    /** status indicating if coordinates are valid */
    private boolean valid = false;

    //endregion

    //region construction

    /** Default constructor */
    public GeoPoint() {
    }

    /** Constructor for all computing relevant parameters */
    public GeoPoint(double latitude, double longitude) {
        // This constructor leaves valid false and accuracy and heading at 0.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /*** Parses a value string to the corresponding parameters */
    public void parse(String value) {
        // Expects the "latitude longitude" form written by format(), with a single space. Empty
        // input or any other count of parts leaves the coordinates unchanged.
        if (!AppUtils.isNullOrEmpty(value)) {
            // split lat/lon by ' '
            final String[] values = value.split(" ");
            if (values.length == 2) {
                this.latitude = AppUtils.parseDouble(values[0]);
                this.longitude = AppUtils.parseDouble(values[1]);
            }
        }
    }

    //endregion

    //region public class methods

    /** Format the latitude and longitude to a single string, separated by a space */
    public String format() {
        // String.valueOf(double) can use exponent form, such as 1.0E-4 for small values, so parse
        // must accept that form.
        return String.valueOf(this.latitude) + " " + String.valueOf(this.longitude);
    }

    /** Gets the latitude at the time of event */
    public double getLatitude() {
        return this.latitude;
    }

    /** Gets the longitude at the time of event */
    public double getLongitude() {
        return this.longitude;
    }

    /** Sets the accuracy at the time of event */
    public void setAccuracy(float accuracy) {

        this.accuracy = accuracy;
    }

    /** Sets the heading at the time of event */
    public void setHeading(float heading) {

        this.heading = heading;
    }

    //endregion

}
