/*
 * Holds a parsed int and whether parsing succeeded; as built by AppUtils, the value is 0 when it
 * failed.
 */
package com.milerel.logbook.util;

public class IntParseResult {

    private int value;
    private final boolean success;

    public IntParseResult(int a_value, boolean a_success) {
        this.value = a_value;
        this.success = a_success;
    }

    public int getValue() {
        return this.value;
    }

    public boolean getSuccess() {
        return success;
    }

}
