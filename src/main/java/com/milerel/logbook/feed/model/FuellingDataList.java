/*
 * Holds a copy of a FuellingData list. A null list makes the ArrayList constructor throw, and the
 * getter returns the stored copy itself.
 */
package com.milerel.logbook.feed.model;

import com.milerel.logbook.service.data.FuellingData;

import java.util.ArrayList;
import java.util.List;

public class FuellingDataList {

    private final List<FuellingData> fuellingData;

    public FuellingDataList(List<FuellingData> fuellingData) {
        this.fuellingData = new ArrayList<>(fuellingData);
    }

    public List<FuellingData> getFuellingData() {
        return fuellingData;
    }
}
