package com.milerel.logbook.util;

/** Generic holder class for a value and a boolean flag */
public class ValueFlag {

    private final boolean flag;
    private final float value;

    /**
     * Arguments come in value-then-flag order, and the holder cannot change after construction.
     */
    public ValueFlag(float value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public float getValue() {
        return this.value;
    }

    public boolean getFlag() {
        return this.flag;
    }
}
