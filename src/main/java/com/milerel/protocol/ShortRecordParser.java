/*
 * Only input of exactly two bytes sets major and minor; any other length leaves both -1.
 */
package com.milerel.protocol;

class ShortRecordParser extends ShortRecord {

	ShortRecordParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() == 2) {
			major = reader.readInt(1, false);
			minor = reader.readInt(1, false);
		}
		sequence = reader.getPosition();
	}

}
