/*
 * Decodes a binary block from bytes: three 2-byte header fields, then a data run whose length is
 * the low 7 bits of the third field.
 */
package com.milerel.protocol;

class BinaryBlockPacket extends BinaryBlock {
    BinaryBlockPacket(byte[] data) {
        final ByteReader sp = new ByteReader(data);
        // Input shorter than 6 bytes leaves every field at its default and sets sequence to 0.
        if (sp.size() >= 6) {
            sequence2 = sp.readInt(2, true);
            total = sp.readInt(2, true);
            int _len = sp.readInt(2, true);
            // Masking with 0x7f caps the data at 127 bytes, and readBytes returns an empty array
            // if fewer bytes remain.
            this.data = sp.readBytes(_len & 0x7f, true);
        }
        sequence = sp.getPosition();
    } // BinaryBlockPacket()
} // class BinaryBlockPacket
