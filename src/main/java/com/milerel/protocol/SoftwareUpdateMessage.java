/*
 * Software-update message with id 22 (0x16); its status is SW_UPDATE_START until a response
 * decodes one.
 */
package com.milerel.protocol;

public class SoftwareUpdateMessage extends Message2 {

	SoftwareUpdateStatus status;
	
	SoftwareUpdateMessage() {
		super(22);
		
		status = SoftwareUpdateStatus.SW_UPDATE_START;
	}

	public SoftwareUpdateStatus getStatus() {
		return status;
	}
}
