package com.milerel.protocol;

/**
 * Status record: state byte, 16 bit value and an extra byte
 */
public class StatusRecord extends Message2 {

	int state; //state
	int value; //value
	/**
	 * -1 marks a payload shorter than 6 bytes.
	 */
	int extra = -1; //extra (unsigned)

	StatusRecord() {
		super(23);
	}

	public int getValue(){
		return value;
	}

	public boolean isActive(){
		return state == 0x03;
	}
}
