/*
 * Holds a double array, copied on construction and on each getValues call, so callers never share
 * it; null passes through as null.
 */
package com.milerel.logbook.feed.model;

import java.util.Arrays;

public class DoubleArrayHolder {

    private final double[] values;

    public DoubleArrayHolder(double[] values) {
        this.values = values == null ? null : Arrays.copyOf(values, values.length);
    }

    public double[] getValues() {
        if (values == null) {
            return null;
        }
        return Arrays.copyOf(values, values.length);
    }
}
