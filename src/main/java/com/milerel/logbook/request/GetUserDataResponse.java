/*
 * Parses a driver reply, stores it in the bound service when it has a positive id, and reports the
 * result to observers as a CommandMessage. Every snapshot sent carries the operation set through
 * onOperation. That operation stays NONE until onOperation is called, so it must be set before the
 * request runs.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.feed.model.SnapshotHolder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;

class GetUserDataResponse extends Observable implements ResponseListener {
    /**
     * Operation type.
     */
    private Operation operation = Operation.NONE;

    @Override
    public void onOperation(Operation a_operation) {
        operation = a_operation;
    }

    @Override
    public void onData(InputStream a_response) {
        DriverData driver = new ResponseParser(a_response).parseDriver();
        // An id of 0 or below skips storing but still falls through to the code 3 notice below.
        if (driver.getId() > 0) {
            try {
                ServiceBinder.getService().setDriverData(driver.toList());
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
                ServiceBinder.onConnectionLost();
                setChanged();
                notifyObservers(new CommandMessage(4,
                        new TripSnapshot(operation, -3, 0, null)));
                // Returning here keeps the code 3 notice from following the failure notice.
                return;
            }
        }
        setChanged();
        notifyObservers(new CommandMessage(3, new SnapshotHolder(operation)));
    }

    @Override
    public void onErrors(int a_code, List<String> a_errors) {
        // Only the first error text is kept, and an empty list makes get(0) throw before any
        // notice is sent.
        String reason = a_errors.get(0);
        Logger.logDebug("a_code: " + a_code + ", reason: " + reason);
        setChanged();
        notifyObservers(new CommandMessage(4,
                new TripSnapshot(operation, a_code, 0, reason)));
    }

}
