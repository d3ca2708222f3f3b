/*
 * Reads gamma then delta as 2-byte values; input under four bytes leaves both zero.
 */
package com.milerel.protocol;

class DataRecordParser extends DataRecord {
	
	DataRecordParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 4) {
			gamma = reader.readInt(2, true);
			delta = reader.readInt(2, true);
		}
		sequence = reader.getPosition();
	}
	
}
