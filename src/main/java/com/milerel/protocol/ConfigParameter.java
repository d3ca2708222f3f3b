/*
 * Maps each configurable device setting to its numeric parameter code, read through getValue; None
 * carries -1.
 */
package com.milerel.protocol;

public enum ConfigParameter {

    None(-1),

    SystemStatus(0x00),

    GsmConnectionSetting(0x0D),

    PositionLogInterval(0x11),

    SystemFlags(0x13),

    /**
     * Given in decimal; 27 equals 0x1B.
     */
    BleTransmissionDelay(27),

    BeaconMajor(0x1F),

    BeaconMinor(0x20),

    BeaconTxPower(0x21),

    ObdDataReadRate(0x23),

    ObdPeriodicTransmissionRate(0x24),

    ObdLogFrequency(0x25);

    private final int value;

    ConfigParameter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
