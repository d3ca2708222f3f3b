/*
 * Reports a server call that needs no response body. Any data counts as success and sends command
 * 3 with the operation, and an error sends command 4 with the code.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.feed.model.SnapshotHolder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;

class SimpleResultCallback extends Observable implements ResponseListener {

    /**
     * Stays NONE if onOperation is never called.
     */
    private Operation requestType = Operation.NONE;

    @Override
    public void onOperation(Operation a_type) {
        requestType = a_type;
    }

    @Override
    public void onData(InputStream a_data) {
        setChanged();
        notifyObservers(new CommandMessage(3, new SnapshotHolder(requestType)));
    }

    @Override
    public void onErrors(int a_code, List<String> a_reason) {
        // Assumes the reason list has at least one entry. The reason is only logged, and the
        // snapshot gets null instead.
        final String reason = a_reason.get(0);
        Logger.logDebug("a_code: " + a_code + ", reason: " + reason);

        setChanged();
        notifyObservers(new CommandMessage(4, new TripSnapshot(requestType, a_code, 0, null)));
    }
}
