package com.milerel.protocol;

/**
 * this enum is used to indicate the status of the sw download process.
 */

public enum SoftwareUpdateStatus {

	/**
	 * Codes are wire values, not ordinals. FAILED is 4, and the others start at 128 apart from
	 * START.
	 */
	SW_UPDATE_START(0),
	SW_UPDATE_ACCEPTED(128),
    SW_UPDATE_COMPLETED(129),
    SW_UPDATE_STOPPED(130),
    SW_UPDATE_RESTART_ACCEPTED(133),
    SW_UPDATE_FAILED(4);

	private final int code;

	SoftwareUpdateStatus(final int code) {
		this.code = code;
	}
}
