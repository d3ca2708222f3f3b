/*
 * Parses a channel byte and a packed byte, then up to ten 18-byte event records, stopping at the
 * first short read.
 */
package com.milerel.protocol;

class CrashReportParser extends CrashReport {

	CrashReportParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 2) {
			channel = reader.readInt(1, false);
			// Low nibble is severity, bits 4-6 zone, bit 7 phase; 0xA5 gives severity 5, zone 2,
			// AFTER_CRASH.
			final int val = reader.readInt(1, false);
			severity = val & 0x0F;
			zone = (val >> 4) & 0x07;
			switch ((val >> 7) & 0x01) {
				case 0:
					phase = CrashPhase.PRE_CRASH;
					break;
				case 1:
					phase = CrashPhase.AFTER_CRASH;
					break;
			}
			for(int i=0;i<10;i++){
				byte[] item = reader.readBytes(18, true);
				if(item.length == 18){
					final GpsPosition itemRecord = new GpsPositionPacket(item);
					events.add(itemRecord);
				} else {
					break;
				}
			}
		}
		sequence = reader.getPosition();
	}

}
