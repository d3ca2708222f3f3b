/*
 * Base message: a fixed type id and a sequence that stays -1 until a parser sets it.
 */
package com.milerel.protocol;

public class Message2 {

	private final int type;
	int sequence = -1;

	Message2(final int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getSequence() {
		return sequence;
	}

}
