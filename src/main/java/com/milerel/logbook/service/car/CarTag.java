/*
 * Holds a tag's integer id and name; the name starts as an empty string rather than null.
 */
package com.milerel.logbook.service.car;

public class CarTag {
	private int tagId;
	private String tagName = "";
	
	public void setTagId(int tagId) {
		this.tagId = tagId;
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
	public int getTagId() {
		return this.tagId;
	}
	
	public String getTagName() {
		return this.tagName;
	}

}
