/*
 * Holds a logical status flag word and turns its low 12 bits into a comma-separated list of
 * condition names.
 */
package com.milerel.protocol;

public class LogicalStatus extends Message2 {

    LogicalStatus() {super(16); }
    int flags;

    /**
     * Tests bits 0 to 11 in order and adds one name for each set bit. Higher bits are ignored, and
     * the result is empty when none of them is set. For example, 0x0803 has bits 0, 1 and 11 set,
     * which gives "Key Logical, Internal battery low, OBU in motion".
     */
    public String describeFlags() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            if (ByteUtil.isBitSet(flags, i)) {
                // A separator is added only after the first name, so the text never starts or ends
                // with ", ".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                switch (i) {
                    case 0:
                        sb.append("Key Logical");
                        break;
                    case 1:
                        sb.append("Internal battery low");
                        break;
                    case 2:
                        sb.append("External battery low");
                        break;
                    case 3:
                        sb.append("External antenna GSM absent");
                        break;
                    case 4:
                        sb.append("GPS antenna absent");
                        break;
                    case 5:
                        sb.append("IDTag not present");
                        break;
                    case 6:
                        sb.append("External Accelerometer not working");
                        break;
                    case 7:
                        sb.append("Internal Accelerometer not working");
                        break;
                    case 8:
                        sb.append("Auxiliary Internal Accelerometer not working");
                        break;
                    case 9:
                        sb.append("Auxiliary Microcontroller not working");
                        break;
                    case 10:
                        sb.append("Battery charge completed");
                        break;
                    case 11:
                        sb.append("OBU in motion");
                        break;
                    default:
                        sb.append("Status unknown!");
                }
            }
        }
        return sb.toString();
    }
} // class LogicalStatus
