/*
 * Fills DeviceStatus only from input of at least five bytes; shorter input keeps the defaults and
 * sets only sequence.
 */
package com.milerel.protocol;

class DeviceStatusParser extends DeviceStatus {

	DeviceStatusParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 5) {
            firstValue = reader.readInt(2, true);
            secondValue = reader.readInt(2, true);
            // Bits 0 to 4 become flagZero to flagFour and bit 7 becomes extendedFlag, with bits 5
            // and 6 ignored; 0x81 sets flagZero and extendedFlag.
            int flags = reader.readInt(1, false);
            flagZero = ByteUtil.isBitSet(flags, 0);
            flagOne = ByteUtil.isBitSet(flags, 1);
            flagTwo = ByteUtil.isBitSet(flags, 2);
            flagThree = ByteUtil.isBitSet(flags, 3);
            flagFour = ByteUtil.isBitSet(flags, 4);
            extendedFlag = ByteUtil.isBitSet(flags, 7);
        }
		sequence = reader.getPosition();
	}

}
