/*
 * Needs twelve bytes; percentage is (measured - baseline) / reference * 100, so 200, 150, 100
 * gives 25.0.
 */
package com.milerel.protocol;

class PercentageReadingParser extends PercentageReading {

	PercentageReadingParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 12) {
			reference = reader.readInt(4, true);
			measured = reader.readInt(4, true);
			baseline = reader.readInt(4, true);
			percentage = ((float)(measured - baseline)/reference) * 100;
		}
		sequence = reader.getPosition();
	}
}
