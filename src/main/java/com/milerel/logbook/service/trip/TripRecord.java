/*
 * Collects data items for a trip, together with a label, note and owner.
 */
package com.milerel.logbook.service.trip;

import com.milerel.logbook.service.data.DataItem;

import java.util.ArrayList;
import java.util.List;

public class TripRecord
{
	/**
	 * Created on the first addPoint, so getPoints returns null until a point is added. After that
	 * it returns the held list itself.
	 */
	private List<DataItem> points;
	private String label;
	private String note;
	private String owner;

	public void addPoint(DataItem item)
	{
		if (this.points == null)
		{
			this.points = new ArrayList<DataItem>();
		}
		this.points.add(item);
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public String getNote()
	{
		return this.note;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getOwner()
	{
		return this.owner;
	}

	public List<DataItem> getPoints()
	{
		return this.points;
	}
}
