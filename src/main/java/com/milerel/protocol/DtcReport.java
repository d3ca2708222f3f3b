package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Dtc report of a device: count followed by 16 bit dtc codes
 */
public class DtcReport extends Message2 {

	/**
	 * -1 until parsed. codes then holds one string per counted entry.
	 */
	int count = -1;
	final List<String> codes = new ArrayList<>();

	DtcReport() {
		super(84);
	}

	public int getCount(){
		return count;
	}

	public List<String> getCodes(){
		return codes;
	}
}
