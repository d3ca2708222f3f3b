/*
 * Decodes a 14-byte crash accelerometer record into the inherited fields. Shorter input leaves
 * every field at its default and sets sequence to 0.
 */
package com.milerel.protocol;

class CrashAccelerometerPacket extends CrashAccelerometerData {
    CrashAccelerometerPacket(byte[] data) {
        final ByteReader sp = new ByteReader(data);
        if (sp.size() >= 14) {
            sensorIndex = sp.readInt(1, false);
            xAxis = sp.readInt(1, false);
            yAxis = sp.readInt(1, false);
            zAxis = sp.readInt(1, false);
            peakX = sp.readInt(2, true);
            peakY = sp.readInt(2, true);
            int _sl = sp.readInt(1, false);
            sampleRate = _sl & 0x0f;
            // Bits 4–5 of the last single-byte field choose the mode, and bits 0–3 hold the sample
            // rate. For example, 0x25 gives rate 5 and mode bits 2, which is PARTIALLY_ORIENTED.
            switch ((_sl >> 4) & 0x03) {
                case 0:
                    mode = CrashDataMode.RAW_CRASH_DATA;
                    break;
                case 1:
                    mode = CrashDataMode.ORIENTED;
                    break;
                case 2:
                    mode = CrashDataMode.PARTIALLY_ORIENTED;
                    break;
                default:
                    mode = CrashDataMode.RESERVED;
                    break;
            }
            // Reads and discards the last five bytes, so the cursor ends at 14 and sequence
            // records the full record length.
            sp.readInt(5, true);
        }
        sequence = sp.getPosition();
    }
} // class CrashAccelerometerPacket
