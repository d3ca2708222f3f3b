/*
 * Reads a 4-byte odometer value, first byte least significant. Shorter input leaves it at 0 and
 * sets sequence to 0.
 */
package com.milerel.protocol;

class OdometerInfoPacket extends OdometerInfo {
    OdometerInfoPacket(byte[] data) {
        final ByteReader sp = new ByteReader(data);
        if (sp.size() >= 4) {
            odometer = sp.readInt(4, true);
        }
        sequence = sp.getPosition();
    } // OdometerInfoPacket()
} // class OdometerInfoPacket
