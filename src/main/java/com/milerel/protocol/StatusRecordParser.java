/*
 * Needs six bytes: a state byte, a 2-byte value and an extra byte, then skips two trailing bytes.
 */
package com.milerel.protocol;

class StatusRecordParser extends StatusRecord {

	StatusRecordParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 6) {
			state = reader.readInt(1, false);
			value = reader.readInt(2, true);
			extra = reader.readInt(1, false);
			reader.skip(2);
		}
		sequence = reader.getPosition();
	}

}
