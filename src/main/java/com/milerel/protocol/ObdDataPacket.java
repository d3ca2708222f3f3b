/*
 * Decodes a block of tagged OBD records. It needs at least 35 bytes. The first 2 bytes give the
 * length of the record area. Each record is a 2-byte ID, a 1-byte length and a value of that
 * length, and the ID selects the field it fills. Unknown IDs are logged and skipped. complete is
 * then set from how many core readings arrived.
 */
package com.milerel.protocol;

import java.io.UnsupportedEncodingException;

class ObdDataPacket extends ObdData {
    ObdDataPacket(byte[] data, ProtocolLogger logger) {
        final ByteReader sp = new ByteReader(data);
        final int _size = sp.size();
        // Counts good core readings: a fuel level below 255, coolant temperature and engine load.
        int _count = 0;

        if (_size >= 35) {
            // Index of the current record. It is used only in log messages.
            int _ev = 0;
            // The record length is measured from the end of the 2-byte length field, so a stated
            // length of 30 gives an end of 32.
            int _end = sp.readInt(2, true) + sp.getPosition();
            // A record is started only when more than 3 bytes remain before the end. Each pass
            // reads the 3-byte ID and length, so the cursor always moves forward and the loop
            // stops.
            while (sp.getPosition() < _size && sp.getPosition()+3<_end) {
                int _id = sp.readInt(2, true);
                int _len = sp.readInt(1, false);

                switch (_id) {
                    case 0:
                        vin = decodeAscii(sp.readBytes(_len, true));
                        break;
                    case 1:
                        // This record is read with the flag set to false, so its bytes are
                        // reversed, unlike the other numeric records.
                        odometer = sp.readInt(_len,false);
                        break;
                    case 2:
                        fuelLevel = sp.readInt(_len, false);
                        if(fuelLevel<255) {
                            ++_count;
                        } else {
                            // A fuel level of 255 resets the count to -2. With one coolant record
                            // and one load record, the count then reaches at most 0, so the block
                            // is not complete.
                            _count = -2;
                        }
                        break;
                    case 3:
                        coolantTemp = sp.readInt(_len, true);
                        ++_count;
                        break;
                    case 4:
                        engineLoad = sp.readInt(_len, true);
                        ++_count;
                        break;
                    case 5:
                        throttle = sp.readInt(_len, true);
                        break;
                    case 6:
                        intakeTemp = sp.readInt(_len, true);
                        break;
                    case 7:
                        voltage = sp.readInt(_len, true);
                        break;
                    case 8:
                        mafRate = sp.readInt(_len, true);
                        break;
                    case 32767:
                        int _ec = sp.readInt(_len, true);
                        if (logger != null && DebugFlags.isDumpEnabled()) {
                            logger.logWarn("Invalid ID, expected: " +_ev + ", value: " + _ec);
                        }
                        break;
                    case 32768:
                        obdStatus = sp.readInt(_len, true);
                        break;
                    default:
                        if (logger != null) {
                            logger.logWarn("Unknown OBD data ID: " + _id + ", expected: " + _ev);
                        }
                        // Reading and discarding the value keeps the cursor on the next record
                        // boundary.
                        sp.readBytes(_len, true);
                        break;
                } //switch

                ++_ev;
            } //while
             // complete needs at least two counted readings, such as coolant and load with no fuel
             // record.
             complete = (_count<2) ? false : true;
        }
        sequence = sp.getPosition();
    } //ObdDataPacket()

    /**
     * Decodes the bytes as UTF-8. The checked exception is rethrown unchecked, because UTF-8 is a
     * charset every Java platform must support.
     */
    private String decodeAscii(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    }
}
