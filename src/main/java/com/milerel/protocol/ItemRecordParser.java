/*
 * Reads three 2-byte values in order; input under six bytes leaves all three at zero.
 */
package com.milerel.protocol;

class ItemRecordParser extends ItemRecord {

	ItemRecordParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 6) {

			first =reader.readInt(2, true);
			second=reader.readInt(2, true);
			third =reader.readInt(2, true);
		}
		sequence = reader.getPosition();
	}

}
