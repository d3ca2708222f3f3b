package com.milerel.protocol;

/**
 * Pair of two 16 bit values (type 3)
 */
public class PairRecord extends Message2 {
	/**
	 * Both stay 0 when the payload is shorter than 4 bytes.
	 */
	int alpha;
	int beta;

	PairRecord() {
		super(3);
	}
}
