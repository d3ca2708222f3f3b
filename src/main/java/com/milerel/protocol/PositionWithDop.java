/*
 * Holds a GPS position together with separate single-byte pdop, hdop and vdop values. The position
 * is null until decoded.
 */
package com.milerel.protocol;

public class PositionWithDop extends Message2 {

    PositionWithDop() {super(40); }

    GpsPosition position = null;
    int pdop = 0;
    int hdop = 0;
    int vdop = 0;

    public GpsPosition getPosition() {
        return position;
    }

} // class PositionWithDop
