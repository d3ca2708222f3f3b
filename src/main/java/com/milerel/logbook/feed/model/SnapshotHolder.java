/*
 * Immutable holder for one ResponseListener Operation, stored as given, possibly null.
 */
package com.milerel.logbook.feed.model;

import com.milerel.logbook.service.protocol.ResponseListener.Operation;

public class SnapshotHolder {

    private final Operation object;

    public SnapshotHolder(Operation object) {
        this.object = object;
    }

    public Operation getObject() {
        return object;
    }
}
