/*
 * Reads a 2-byte value when at least two bytes exist, then records the reader position.
 */
package com.milerel.protocol;

class BasicStatusParser extends BasicStatus {

	BasicStatusParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 2) {
			value = reader.readInt(2, true);
		}
		sequence = reader.getPosition();
	}

}
