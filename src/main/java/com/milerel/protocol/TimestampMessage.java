/*
 * Timestamp message with id 52 (0x34); the timestamp stays null until a response decodes one.
 */
package com.milerel.protocol;

public class TimestampMessage extends Message2 {

	Long timestamp;

	TimestampMessage() {
		super(52);
	}

	public Long getTimestamp() {
		return timestamp;
	}
}
