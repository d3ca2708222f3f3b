/*
 * Holds a car's id, make, model, trim and plate number plus a boolean flag, with every text field
 * starting as an empty string. Setters pass text through AppUtils helpers before storing it.
 * copyFrom takes over every field except the flag, and getDisplayName joins make, model and an
 * optional trim into one label.
 */
package com.milerel.logbook.service.car;

import com.milerel.logbook.util.AppUtils;

public class CarData2 {

    private int id = 0;
    private String make = "";
    private String model = "";
    private String trim = "";
    private String plateNumber = "";
    private boolean flag = false;



    public void setFlag(boolean a_flag) {
        flag = a_flag;
    }

    public boolean isFlag() {
        return flag;
    }

    /**
     * Copies the values straight from the getters without going through this class's setters, so
     * no AppUtils processing is applied again; the flag keeps its current value.
     */
    public void copyFrom(CarData2 a_from) {
        id = a_from.getId();
        make = a_from.getMake();
        model = a_from.getModel();
        trim = a_from.getTrim();
        plateNumber = a_from.getPlateNumber();
    }

    public void setId(int a_id) {
        this.id = a_id;
    }

    public int getId() {
        return id;
    }

    public void setMake(String a_make) {
        make = AppUtils.nullToEmpty(a_make);
    }

    public String getMake() {
        return make;
    }

    public void setModel(String a_model) {
        model = AppUtils.nullToEmpty(a_model);
    }

    public String getModel() {
        return model;
    }

    public void setTrim(String a_trim) {
        // The plate number setter below uses the same 128-character limit.
        trim = AppUtils.truncate(a_trim, 128);
    }

    public String getTrim() {
        return trim;
    }


    public void setPlateNumber(String a_plateNumber) {
        plateNumber = AppUtils.truncate(a_plateNumber, 128);
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    /**
     * A plate of up to ten characters counts as short, and so does the initial empty string.
     */
    public boolean isPlateShort() {
        return (plateNumber.length() <= 10);
    }

    public String getDisplayName() {
        String displayName;
        // Example: make "Ford", model "Focus" and trim "ST" give "Ford Focus (ST)"; with an empty
        // trim the parentheses are left out, giving "Ford Focus".
        if (AppUtils.isNullOrEmpty(getTrim())) {
            displayName = getMake() + " " + getModel();
        } else {
            displayName = getMake() + " " + getModel() + " (" + getTrim() + ")";
        }
        return displayName;
    }

}
