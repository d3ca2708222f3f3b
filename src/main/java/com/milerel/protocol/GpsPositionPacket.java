/*
 * Decodes an 18-byte GPS record. The record holds a 4-byte timestamp, 4-byte latitude and
 * longitude, a 2-byte speed, single bytes for hdop and vdop, a satellite byte, and a status byte
 * whose bits set validity, altitude, fix type, coordinate format, nibble choice and the DGPS flag.
 * The raw values are then scaled. PositionWithDopPacket passes its first 18 bytes here.
 */
package com.milerel.protocol;

class GpsPositionPacket extends GpsPosition {

    GpsPositionPacket(byte[] data) {
        final ByteReader sp = new ByteReader(data);
        // 4 + 4 + 4 + 2 + 1 + 1 + 1 + 1 = 18 bytes. Shorter input leaves all fields at their
        // defaults and sets sequence to 0.
        if (sp.size() >= 18) {
            timestamp = sp.readLong(4, true);
            double _latitude = (double) sp.readLong(4, true);
            double _longitude = (double) sp.readLong(4, true);
            // Raw values are scaled: speed × 10, and hdop and vdop × 2.
            speed = sp.readInt(2, true) * 10;
            hdop = sp.readInt(1, false) * 2;
            vdop = sp.readInt(1, false) * 2;
            int _sats = sp.readInt(1, false);

            int _samples = sp.readInt(1, false);
            valid = ByteUtil.isBitSet(_samples, 0);
            hasAltitude = ByteUtil.isBitSet(_samples, 1);
            // Bits 2–3 of the status byte give the fix type: 1 is NO_FIX, 2 is FIX_2D, 3 is
            // FIX_3D, and 0 is RESERVED.
            switch ((_samples >> 2) & 0x03) {
                case 0x01:
                    fixType = FixType.NO_FIX;
                    break;
                case 0x02:
                    fixType = FixType.FIX_2D;
                    break;
                case 0x03:
                    fixType = GpsPosition.FixType.FIX_3D;
                    break;
                default:
                    fixType = GpsPosition.FixType.RESERVED;
                    break;
            }
            degreesFormat = ByteUtil.isBitSet(_samples, 4);
            highNibbleSats = ByteUtil.isBitSet(_samples, 5);
            dgpsFlag = ByteUtil.isBitSet(_samples, 6);

            // The satellite count is 4 bits wide, taken from the high or low nibble. For example,
            // 0x7A gives 7 when the flag is set and 10 when it is not.
            if (highNibbleSats) {
                satellites = (_sats >> 4) & 0x0f;
            } else {
                satellites = _sats & 0x0f;
            }

            if (degreesFormat) {
                latitude = _latitude / 1e6;
                longitude = _longitude / 1e6;
            } else {
                // The fraction after the whole degrees holds minutes / 100, so dividing by .6
                // turns it into a fraction of a degree. For example, raw 45300000 gives 45.3,
                // which becomes 45 + 0.3 / 0.6 = 45.5.
                double minutes = (_latitude / 1e6 - (long) (_latitude / 1e6)) / .6;
                latitude = (long) (_latitude / 1e6) + minutes;
                minutes = (_longitude / 1e6 - (long) (_longitude / 1e6)) / .6;
                longitude = (long) (_longitude / 1e6) + minutes;
            }
        }
        sequence = sp.getPosition();
    } // GpsPositionPacket()

} // class GpsPositionPacket
