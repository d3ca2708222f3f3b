package com.milerel.protocol;

/**
 * Reading of three 32 bit values with a derived percentage
 */
public class PercentageReading extends Message2 {

	int reference; //reference
	int measured; //measured
	int baseline; //baseline
	/**
	 * (measured - baseline) / reference * 100. Stays 0 when the payload has fewer than 12 bytes.
	 */
	float percentage; //percentage

	PercentageReading() {
		super(32); //0x20
	}

	public int getMeasured(){
		return measured;
	}

	public int getBaseline(){
		return baseline;
	}
}
