/*
 * Reads alpha then beta as 2-byte values; input under four bytes leaves both zero.
 */
package com.milerel.protocol;

class PairRecordParser extends PairRecord {

	PairRecordParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 4) {
			alpha = reader.readInt(2, true); //alpha
			beta = reader.readInt(2, true); //beta
		}
		sequence = reader.getPosition();
	}

}
