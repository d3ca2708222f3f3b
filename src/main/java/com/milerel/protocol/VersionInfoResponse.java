/*
 * Decodes a version reply of at least nine bytes: type at byte 0, major and minor at 3 and 4,
 * revision at 8.
 */
package com.milerel.protocol;

class VersionInfoResponse extends VersionInfo {

	VersionInfoResponse(byte[] value) {

		ByteReader reader = new ByteReader(value);
		if (reader.size() >= 9) {
			deviceType = reader.readInt(1, false);

			reader.skip(2);

			major = reader.readInt(1, false);
			minor = reader.readInt(1, false);

			reader.skip(3);

			revision = reader.readInt(1, false);
		}

		sequence = reader.getPosition();
	}
}
