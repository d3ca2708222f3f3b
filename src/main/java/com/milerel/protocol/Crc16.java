package com.milerel.protocol;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the frames of protocol version 2.
 */
class Crc16 {

    private int value = 0xFFFF;

    void update(byte[] bytes) {
        for (byte b : bytes) {
            value ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                value = (value & 0x8000) != 0 ? (value << 1) ^ 0x1021 : value << 1;
            }
            value &= 0xFFFF;
        }
    }

    int getValue() {
        return value;
    }
} // class Crc16
