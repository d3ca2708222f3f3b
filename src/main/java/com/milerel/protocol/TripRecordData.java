package com.milerel.protocol;

/**
 * The reader's trip summary record: driver and account, and the trip's driving counters.
 */
public class TripRecordData extends Message2 {

    int driverId;
    int accountId;
    int version;
    int engineBrakeCount;
    int engineBrakeTime;
    int stopsCount;
    int idlingTime;
    int heavySpeedup;
    int heavyBrake;
    int totalRpmCount;

    TripRecordData() { super(25); }

    public int getDriverId() { return driverId; }

    public int getAccountId() { return accountId; }

    public int getVersion() { return version; }

    public int getEngineBrakeCount() { return engineBrakeCount; }

    public int getEngineBrakeTime() { return engineBrakeTime; }

    public int getStopsCount() { return stopsCount; }

    public int getIdlingTime() { return idlingTime; }

    public int getHeavySpeedup() { return heavySpeedup; }

    public int getHeavyBrake() { return heavyBrake; }

    public int getTotalRpmCount() { return totalRpmCount; }
} // class TripRecordData
