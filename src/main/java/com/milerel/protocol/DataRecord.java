package com.milerel.protocol;

/**
 * Pair of two 16 bit values (type 35)
 */
public class DataRecord extends Message2 {

	/**
	 * Both stay 0 when the payload is shorter than 4 bytes.
	 */
	int gamma;
	int delta;

	DataRecord() {
		super(35);
	}
}
