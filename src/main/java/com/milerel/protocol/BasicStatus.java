package com.milerel.protocol;

/**
 * Status message carrying a single 16 bit value (type 25)
 */
public class BasicStatus extends Message2 {

	/**
	 * Stays 0 when the payload has fewer than 2 bytes.
	 */
	int value;

	BasicStatus() {
		super(25);
	}
}
