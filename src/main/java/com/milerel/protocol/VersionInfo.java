/*
 * Holds a device's type, major and minor version and revision under message id 2, and turns them
 * into display strings. The strings are a device name looked up from the type code, a decimal
 * version string and a V/R label. Type and revision default to -1, while major and minor default
 * to 0.
 */
package com.milerel.protocol;

import java.util.Locale;

public class VersionInfo extends Message2 {

    /**
     * Stays -1 until a response fills it; deviceNameFor reports that as unknown.
     */
    int deviceType = -1;
    int major;
    int minor;
    int revision = -1;

    VersionInfo() {
        super(2);
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceNameFor(deviceType);
    }

    /**
     * The divisor follows the digit count of minor, so minor reads as a decimal fraction. Major 3
     * with minor 5 gives 3.5, printed "3.50"; minor 12 gives 3.12; minor 123 gives 3.123, printed
     * "3.12" at two decimals.
     */
    public String getVersionString() {
        float div = 10.0f;
        if (this.minor >= 100) {
            div = 1000.0f;
        } else if (this.minor < 10) {
            div = 10.0f;
        } else {
            div = 100.0f;
        }
        float value = this.major + this.minor / div;
        return String.format(Locale.US, "%.2f", value);
    }

    public String getVersionLabel() {
        // For major 3 and minor 12 this gives V3R12.
        return "V" + major + "R" + minor;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * Codes 0x00 to 0x16 and 0x1D have names; any other value, including the -1 default, gives
     * "Unknown (value)".
     */
    public static String deviceNameFor(int value) {
        String name;
        switch (value) {
            case 0x00:
                name = "HAT";
                break;

            case 0x01:
                name = "T110";
                break;

            case 0x02:
                name = "MBOX";
                break;

            case 0x03:
                name = "RC09";
                break;

            case 0x04:
                name = "T30";
                break;

            case 0x05:
                name = "T75";
                break;

            case 0x06:
                name = "T6";
                break;

            case 0x07:
                name = "T62";
                break;

            case 0x08:
                name = "PA51";
                break;

            case 0x09:
                name = "T2";
                break;

            case 0x0A:
                name = "T31";
                break;

            case 0x0B:
                name = "T41";
                break;

            case 0x0C:
                name = "PA54";
                break;

            case 0x0D:
                name = "T34";
                break;

            case 0x0E:
                name = "PA56";
                break;

            case 0x0F:
                name = "T2+";
                break;

            case 0x10:
                name = "T4";
                break;

            case 0x11:
                name = "VB";
                break;

            case 0x12:
                name = "T31.2";
                break;

            case 0x13:
                name = "T12";
                break;

            case 0x14:
                name = "T41.2";
                break;

            case 0x15:
                name = "T32";
                break;

            case 0x16:
                name = "T4-Conf";
                break;

            case 0x1D:
                name = "T2+ PG";
                break;

            default:
                name = "Unknown (" + value + ")";
                break;
        }
        return name;
    }
}
