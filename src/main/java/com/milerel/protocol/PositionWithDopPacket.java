/*
 * Decodes a 21-byte record: the first 18 bytes go to GpsPositionPacket, then one byte each for
 * pdop, hdop and vdop. These dilution values are kept unscaled, unlike the doubled ones inside the
 * position.
 */
package com.milerel.protocol;

class PositionWithDopPacket extends PositionWithDop {
    PositionWithDopPacket(byte[] data) {
        final ByteReader sp = new ByteReader(data);
        if(sp.size()>=21) {
            position = new GpsPositionPacket(sp.readBytes(18, true));
            pdop = sp.readInt(1,false);
            hdop = sp.readInt(1, false);
            vdop = sp.readInt(1,false);
        }
        sequence = sp.getPosition();
    } // PositionWithDopPacket()
} // class PositionWithDopPacket
