/*
 * Holds a single decoded odometer value as an int.
 */
package com.milerel.protocol;

public class OdometerInfo extends Message2 {

    OdometerInfo() { super(43); }
    int odometer;
} // class OdometerInfo
