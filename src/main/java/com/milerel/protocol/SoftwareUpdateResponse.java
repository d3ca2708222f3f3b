/*
 * Decodes a software-update reply of at least five bytes. The first byte selects the status, and
 * any code not listed gives SW_UPDATE_FAILED.
 */
package com.milerel.protocol;

class SoftwareUpdateResponse extends SoftwareUpdateMessage {

	SoftwareUpdateResponse(byte[] value) {
		
		ByteReader reader = new ByteReader(value);
		if (reader.size() >= 5) {
			int first = reader.readInt(1, false);
			switch (first) {
				case 0:
					status = SoftwareUpdateStatus.SW_UPDATE_START;
					break;
					
				case 128:
					status = SoftwareUpdateStatus.SW_UPDATE_ACCEPTED;
					break;
					
				case 130:
					status = SoftwareUpdateStatus.SW_UPDATE_STOPPED;
					break;
					
				case 129:
					status = SoftwareUpdateStatus.SW_UPDATE_COMPLETED;
					break;
					
				case 133:
					status = SoftwareUpdateStatus.SW_UPDATE_RESTART_ACCEPTED;
					break;
					
				default:
					status = SoftwareUpdateStatus.SW_UPDATE_FAILED;
					break;
			}
			reader.skip(4);		// skip the remaining 4 bytes
		}

		// Records 5 consumed bytes, or 0 for a shorter reply, which keeps the SW_UPDATE_START
		// default.
		sequence = reader.getPosition();
	}
}
