/*
 * Three 16-bit fields filled by ItemRecordParser and collected by RecordGroupParser.
 */
package com.milerel.protocol;

public class ItemRecord extends Message2 { //used in recordGroup

	int first = 0;
	int second = 0;
	int third = 0;

	ItemRecord() {
		super(29);
	}
}
