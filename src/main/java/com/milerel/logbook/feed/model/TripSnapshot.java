/*
 * Immutable value object carrying a ResponseListener Operation, two ints and a String label. All
 * four are stored as passed, with no validation, so any of them may be null or hold any value.
 */
package com.milerel.logbook.feed.model;

import com.milerel.logbook.service.protocol.ResponseListener.Operation;

public class TripSnapshot {

    private final Operation object;
    private final int first;
    private final int second;
    private final String label;

    public TripSnapshot(Operation object, int first, int second, String label) {
        this.object = object;
        this.first = first;
        this.second = second;
        this.label = label;
    }

    public Operation getObject() {
        return object;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public String getLabel() {
        return label;
    }
}
