package com.milerel.logbook.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** State management class to persist arbitrary typed variables */
public class StateStore {

    //region private properties

    private String values;

    //endregion

    //region public accessors

    /** Gets the formatted values as string */
    public String getValues() {
        return values;
    }

    //endregion

    //region construction and destruction

    /** Creates an empty state store */
    public StateStore() {
        // Starts empty, and every put appends to this one string.
        this.values = "";
    }

    //endregion

    //region public methods

    /** Gets an integer from the state store */
    public int getInt(String state, String index) {
        // Reads from the state argument, not from this.values, so callers pass a string taken
        // earlier from getValues.
        return AppUtils.parseInt(findValue(state, index));
    }

    /** Gets a long value from the state store */
    public Long getLong(String state, String index) {
        return AppUtils.parseLong(findValue(state, index));
    }

    /** Gets a boolean value from the state store */
    public boolean getBoolean(String state, String index) {
        return AppUtils.parseBoolean(findValue(state, index));
    }

    /** Gets a float value from the state store */
    public float getFloat(String state, String index) {
        return AppUtils.parseFloat(findValue(state, index));
    }

    /** Gets an integer list from the state store */
    public List<Integer> getIntList(String state, String index) {
        // A list is stored as a size under index + "#", then one entry per element. For example,
        // putIntList([4,7], "L") writes "L#:2;L0:4;L1:7;".
        int size = AppUtils.parseInt(findValue(state, index + "#"));
        List<Integer> values = new ArrayList<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                values.add(AppUtils.parseInt(findValue(state, index + i)));
            }
        }
        return values;
    }

    /** Gets an boolean array from the state store */
    public Boolean[] getBooleanArray(String state, String index) {
        int size = AppUtils.parseInt(findValue(state, index + "#"));
        List<Boolean> values = new ArrayList<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                values.add(AppUtils.parseBoolean(findValue(state, index + i)));
            }
            int i = 0; Boolean[] result = new Boolean[values.size()];
            for (boolean x : values) { result[i++] = x; }
            return result;
        } else {
            // Returns null when there is no size entry or the size is zero, while the list getters
            // return an empty list.
            return null;
        }
    }

    /** Gets a long list from the state store */
    public List<Long> getLongList(String state, String index) {
        int size = AppUtils.parseInt(findValue(state, index + "#"));
        List<Long> values = new ArrayList<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                values.add(AppUtils.parseLong(findValue(state, index + String.valueOf(i))));
            }
        }
        return values;
    }

    /** Gets an float list from the state store */
    public List<Float> getFloatList(String state, String index) {
        int size = AppUtils.parseInt(findValue(state, index + "#"));
        List<Float> values = new ArrayList<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                values.add(AppUtils.parseFloat(findValue(state, index + i)));
            }
        }
        return values;
    }

    /** Puts an integer value */
    public void putInt(int value, String index) {
        // Keys and values must not contain ':' or ';', since those delimit entries. Putting the
        // same key twice keeps both entries, and findValue returns the first.
        this.values += index + ":" + value + ";";
    }

    /** Puts a long value */
    public void putLong(Long value, String index) {
        this.values += index + ":" + value + ";";
    }

    /** Puts a boolean value */
    public void putBoolean(boolean value, String index) {
        this.values += index + ":" + value + ";";
    }

    /** Puts a float value */
    public void putFloat(float value, String index) {
        this.values += index + ":" + value + ";";
    }

    /** Puts an integer value list */
    public void putIntList(List<Integer> list, String index) {
        StringBuilder result = new StringBuilder();
        result.append(index + "#" + ":" + list.size() + ";");
        int i = 0;
        for (int value : list) {
            result.append(index + i + ":" + value + ";");
            i++;
        }
        this.values += result.toString();
    }

    /** Puts an long array */
    public void putLongArray(Long[] list, String index) {
        // Elements must be non-null, because the unboxing loop in putLongList throws
        // NullPointerException on null.
        putLongList(Arrays.asList(list), index);
    }

    /** Puts an boolean array */
    public void putBooleanArray(Boolean[] list, String index) {
        StringBuilder result = new StringBuilder();
        result.append(index + "#" + ":" + list.length + ";");
        int i = 0;
        for (Boolean value : list) {
            // Booleans are stored as "true" or "false".
            result.append(index + i + ":" + value + ";");
            i++;
        }
        this.values += result.toString();
    }

    /** Puts an long value list */
    public void putLongList(List<Long> list, String index) {
        StringBuilder result = new StringBuilder();
        result.append(index + "#" + ":" + String.valueOf(list.size()) + ";");
        int i = 0;
        for (long value : list) {
            result.append(index + i + ":" + value + ";");
            i++;
        }
        this.values += result.toString();
    }

    /** Puts an float value list */
    public void putFloatList(List<Float> list, String index) {
        StringBuilder result = new StringBuilder();
        result.append(index + "#" + ":" + list.size() + ";");
        int i = 0;
        for (float value : list) {
            result.append(index + i + ":" + value + ";");
            i++;
        }
        this.values += result.toString();
    }

    /** Finds state value in a serialized dictionary value by key */
    private String findValue(String state, String index) {
        String searchString = index + ":";
        // A plain substring search, so a key must not be the tail of another stored key. For
        // example, "a" is found inside "ba:1;" and yields "1".
        int start = state.indexOf(searchString);
        if (start > -1) {
            String valueString = state.substring(start + searchString.length());
            int end = valueString.indexOf(";");
            if (end > -1) {
                return valueString.substring(0, end);
            }
        }
        // A missing key, or a value without a closing ';', yields the empty string.
        return "";
    }

    //endregion
}
