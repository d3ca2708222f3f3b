package com.milerel.protocol;

/**
 * Short record message with two single byte values (type 4)
 */
public class ShortRecord extends Message2 {

	/**
	 * -1 means the payload was not exactly 2 bytes.
	 */
	int major = -1;
	int minor = -1;

	ShortRecord() {
		super(4);
	}

	public int getMinor(){
		return minor;
	}
}
