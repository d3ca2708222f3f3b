package com.milerel.logbook.service.car;

/**
 * One car model of the server catalogue: its id, the id of its make (the CarTag id) and its name.
 */
public class CarModel {
	private int id;
	private int tagId;
	private String name = "";

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setCarMakeId(int carMakeId) {
		this.tagId = carMakeId;
	}

	public int getTagId() {
		return this.tagId;
	}

	public void setModel(String model) {
		this.name = model;
	}

	public String getName() {
		return this.name;
	}

}
