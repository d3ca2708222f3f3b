/*
 * Reads a count byte and then that many 2-byte codes, each formatted as a letter and four hex
 * digits; empty input leaves count at -1.
 */
package com.milerel.protocol;

import java.util.Locale;

class DtcReportParser extends DtcReport {

	DtcReportParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 1) {
			count = reader.readInt(1, false);
			if(count > 0) {
				for (int i = 0; i < count; i++) {
					final Integer codeInteger = reader.readInt(2, true);
					final String dtcCode = formatDtcCode(codeInteger);
					codes.add(dtcCode);
				}
			}
		}
		sequence = reader.getPosition();
	}

	/**
	 * Bits 15-14 pick P, C, B or U, bits 13-12 give one digit 0-3, then three nibbles follow;
	 * 0x4123 becomes C0123.
	 */
	private String formatDtcCode(int val) {
		String dtcCode = "";
		int firstChar = val >> 14;

		switch (firstChar & 0x03) {
			case 0:
				dtcCode += 'P';
				break;
			case 1:
				dtcCode += 'C';
				break;
			case 2:
				dtcCode += 'B';
				break;
			case 3:
				dtcCode += 'U';
				break;
			default:
				return "Invalid first DTC character";
		}

		dtcCode += String.format(Locale.US, "%X", ((val >> 12) & 0x03));
		dtcCode += String.format(Locale.US, "%X",  ((val >> 8) & 0x0F));
		dtcCode += String.format(Locale.US, "%X", ((val >> 4) & 0x0F));
		dtcCode += String.format(Locale.US, "%X", (val & 0x0F));

		return dtcCode;
	}
}
