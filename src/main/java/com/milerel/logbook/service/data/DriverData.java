package com.milerel.logbook.service.data;

import java.util.ArrayList;
import java.util.List;

import static com.milerel.logbook.util.AppUtils.parseInt;
import static com.milerel.logbook.util.Logger.logWarning;

public class DriverData {

    private int odometer;
    private int quantity;
    private String station;
    private String fuelType;
    private String location;
    private String currency;
    private String note;

    public DriverData() {
    }

    public DriverData(List<String> data) {
        fromList(data);
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public int getOdometer() {
        return odometer;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getStation() {
        return station;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public String getFuelType() {
        return fuelType;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Order is odometer, quantity, station, fuelType, currency, location, note. fromList reads the
     * same seven positions, so both methods must change together.
     */
    public List<String> toList() {
        List<String> result = new ArrayList<>();
        result.add(String.valueOf(getOdometer()));
        result.add(String.valueOf(getQuantity()));
        result.add(getStation());
        result.add(getFuelType());
        result.add(getCurrency());
        result.add(getLocation());
        result.add(getNote());
        return result;
    }

    /**
     * Only a list of exactly 7 entries is imported. Any other size, including empty, leaves every
     * field at its default and logs a warning. A null list throws.
     */
    private void fromList(List<String> data) {
        if(data.size() == 7) {
            // odometer and quantity are parsed back from the strings written by toList.
            setOdometer(parseInt(data.get(0)));
            setQuantity(parseInt(data.get(1)));
            setStation(data.get(2));
            setFuelType(data.get(3));
            setCurrency(data.get(4));
            setLocation(data.get(5));
            setNote(data.get(6));
        } else {
            logWarning("List size mismatch, user data not imported!");
        }
    }
}
