/*
 * Decodes a log data block. A 4-byte header holds a type byte, a count byte and a 2-byte data
 * length. The decoder then hands the remaining bytes to PacketDecoder repeatedly and collects one
 * MessageBundle per call until the data length is used up.
 */
package com.milerel.protocol;

class LogDataPacket extends DataBlock {
    LogDataPacket(int whichSubPacket, byte[] data, ProtocolLogger p) {
        final ByteReader subPCodec = new ByteReader(data);
        if( subPCodec.size() >= 4 ) {
            type = subPCodec.readInt(1, false);
            count = subPCodec.readInt(1, false);
            dataLength = subPCodec.readInt(2, true);
            // The end is the header's length plus 4, clipped to the input size, so a length larger
            // than the input cannot push reads past the array.
            int _end = Math.min(dataLength + subPCodec.getPosition(), subPCodec.size());
            while( subPCodec.getPosition() < _end) {
                // Each decoder sees all the remaining bytes. The cursor is not moved here, so the
                // skip below depends on how much the decoder reports it consumed.
                final PacketDecoder _res = new PacketDecoder(whichSubPacket, subPCodec.readBytes(subPCodec.size()-subPCodec.getPosition(), false), p);
                items.add(_res.getPacket());
                // A bundle is still added even when nothing was consumed. Stopping at that point
                // keeps the loop from decoding the same bytes forever.
                if (_res.getConsumed() <= 0) {
                    break;
                }
                subPCodec.skip(_res.getConsumed());
            }
        }
        sequence = subPCodec.getPosition();
    } // LogDataPacket()
} // class LogDataPacket
