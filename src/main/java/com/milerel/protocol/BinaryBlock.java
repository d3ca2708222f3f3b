/*
 * Holds one decoded binary block: two counters read from the block header and the block's data
 * bytes, which start as an empty array.
 */
package com.milerel.protocol;

public class BinaryBlock extends Message2 {

    BinaryBlock() { super(8); }
    int sequence2;
    int total;
    byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

} // class BinaryBlock
