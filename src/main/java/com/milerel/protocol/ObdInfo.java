/*
 * Holds OBD link status: a protocol code, turned into readable text, and flags for engine, warning
 * lamp, trouble codes, sleep, readiness, trip, fuel cut, CAN and logging.
 */
package com.milerel.protocol;

public class ObdInfo extends Message2 {

    ObdInfo() { super(79); }

    int protocol;
    boolean engineRunning;
    boolean milOn;
    boolean dtcAvailable;
    boolean sleeping;
    boolean obdReady;
    boolean tripActive;
    boolean fuelCut;
    boolean canEnabled;
    boolean logging;

    public int getProtocol() {
        return protocol;
    }

    /**
     * Codes 0 to 8 map to fixed names, and any other code is echoed. For example, 3 gives "CAN 11
     * bit 250Kbps", and 12 gives "Not defined: 12".
     */
    public String describeProtocol() {
        switch (protocol) {
            case 0:
                return "Not connected";
            case 1:
                return "CAN 11 bit 500kbps";
            case 2:
                return "CAN 29 bit 500Kbps";
            case 3:
                return "CAN 11 bit 250Kbps";
            case 4:
                return "CAN 29 bit 250Kbps";
            case 5:
                return "J1850PWM";
            case 6:
                return "J1850VPW";
            case 7:
                return "KWP2000";
            case 8:
                return "ISO9141";
            default:
                return "Not defined: " + protocol;
        }
    }// describeProtocol()

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public boolean isMilOn() {
        return milOn;
    }

    public boolean isDtcAvailable() {
        return dtcAvailable;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean isObdReady() {
        return obdReady;
    }

    public boolean isTripActive() {
        return tripActive;
    }

    public boolean isCanEnabled() {
        return canEnabled;
    }

    public boolean isLogging() {
        return logging;
    }

} // class ObdInfo
