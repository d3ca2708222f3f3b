package com.milerel.logbook.service.data;

/**
 * Holds a code, name and value. Only code and name have getters.
 */
public class DataItem {

    private int code;
    private String name;
    private String value;

    public DataItem() {
    }

    public DataItem(int code, String name, String value) {
        this.code = code;
        this.name = name;
        this.value = value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
