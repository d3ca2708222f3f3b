/*
 * Holds one decoded crash accelerometer record: sensor index, three axis values, two peak values,
 * a 4-bit sample rate and a data mode, which stays RESERVED until decoded.
 */
package com.milerel.protocol;

public class CrashAccelerometerData extends Message2 {

    public enum CrashDataMode {
        RAW_CRASH_DATA,
        ORIENTED,
        PARTIALLY_ORIENTED,
        RESERVED
    }

    CrashAccelerometerData() { super(28); }

    int sensorIndex;
    int xAxis;
    int yAxis;
    int zAxis;
    int peakX;
    int peakY;
    int sampleRate;
    CrashDataMode mode = CrashDataMode.RESERVED;
}
