/*
 * Holds one driver's profile and converts it to and from a seven-element string list. toList
 * writes the two int fields as decimal text and the five strings as they are, and the list
 * constructor reads them back by position through fromList. The no-argument constructor and the
 * setters let callers fill the record field by field instead.
 */
package com.milerel.logbook.service.data;

import java.util.ArrayList;
import java.util.List;

import static com.milerel.logbook.util.AppUtils.parseInt;
import static com.milerel.logbook.util.Logger.logWarning;

public class DriverData {

    private int id;
    private int userScore;
    private String name;
    private String drivingLicense;
    private String address;
    private String phoneNumber;
    private String dateOfBirth;

    public DriverData() {
    }

    /**
     * A list of any other size leaves every field at its default: id and userScore 0 and the
     * strings null.
     */
    public DriverData(List<String> data) {
        fromList(data);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setUserScore(int userScore) {
        this.userScore = userScore;
    }

    public int getUserScore() {
        return userScore;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDrivingLicense(String drivingLicense) {
        this.drivingLicense = drivingLicense;
    }

    public String getDrivingLicense() {
        return drivingLicense;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Order is id, userScore, name, drivingLicense, phoneNumber, address, dateOfBirth. fromList
     * reads the same seven positions, so both methods must change together.
     */
    public List<String> toList() {
        List<String> result = new ArrayList<>();
        result.add(String.valueOf(getId()));
        result.add(String.valueOf(getUserScore()));
        // Null string fields go into the list as null elements, not as the text "null".
        result.add(getName());
        result.add(getDrivingLicense());
        result.add(getPhoneNumber());
        result.add(getAddress());
        result.add(getDateOfBirth());
        return result;
    }

    private void fromList(List<String> data) {
        // Only exactly seven elements are accepted; six or eight both log the warning and import
        // nothing, so a record is never partly filled.
        if(data.size() == 7) {
            // id and userScore are parsed back from the strings written by toList.
            setId(parseInt(data.get(0)));
            setUserScore(parseInt(data.get(1)));
            setName(data.get(2));
            setDrivingLicense(data.get(3));
            setPhoneNumber(data.get(4));
            setAddress(data.get(5));
            setDateOfBirth(data.get(6));
        } else {
            logWarning("List size mismatch, user data not imported!");
        }
    }
}
