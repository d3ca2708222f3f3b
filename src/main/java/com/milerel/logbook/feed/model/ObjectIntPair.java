/*
 * Immutable pairing of a ResponseListener Operation with an int index; both are stored as given,
 * with no null or range checks.
 */
package com.milerel.logbook.feed.model;

import com.milerel.logbook.service.protocol.ResponseListener.Operation;

public class ObjectIntPair {

    private final Operation object;
    private final int index;

    public ObjectIntPair(Operation object, int index) {
        this.object = object;
        this.index = index;
    }

    public Operation getObject() {
        return object;
    }

    public int getIndex() {
        return index;
    }
}
