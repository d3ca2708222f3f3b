/*
 * Decodes the logical status flags from the first four bytes, first byte least significant.
 * Shorter input leaves the flags and sequence at 0.
 */
package com.milerel.protocol;

class LogicalStatusPacket extends LogicalStatus {
    LogicalStatusPacket(byte[] data)  {
        final ByteReader sp = new ByteReader(data);
        if (sp.size() >= 4) {
            flags = sp.readInt(4,true);
        }
        sequence = sp.getPosition();
    }
} // class LogicalStatusPacket
