package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of up to 75 item records of 6 bytes each, following two header bytes
 */
public class RecordGroup extends Message2 {
	int total = 0;
	int index = 0;
	/**
	 * RecordGroupParser fills at most 75 entries of 6 bytes each.
	 */
	final List<ItemRecord> items = new ArrayList<>();

	RecordGroup() {
		super(29);
	}
}
