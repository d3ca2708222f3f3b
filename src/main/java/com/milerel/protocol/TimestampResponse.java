/*
 * Decodes a four-byte timestamp; shorter replies leave it null and sequence at 0.
 */
package com.milerel.protocol;

class TimestampResponse extends TimestampMessage {

	TimestampResponse(byte[] response) {

		ByteReader reader = new ByteReader(response);
		if (reader.size() >= 4) {
			this.timestamp = reader.readLong(4, true);
		}

		sequence = reader.getPosition();
	}
}
