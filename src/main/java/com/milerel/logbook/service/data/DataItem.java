package com.milerel.logbook.service.data;

/**
 * Holds a PID code, its reading (name) and the reading's unit. Only code and name have getters.
 */
public class DataItem {

    private int code;
    private String name;
    private String unit;

    public DataItem() {
    }

    public DataItem(int code, String name, String unit) {
        this.code = code;
        this.name = name;
        this.unit = unit;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
