/*
 * Turns trip replies into CommandMessages whose content depends on the operation set before the
 * request. On data, UPDATE_TRIP sends a pair with 0, GET_SERVER_ID sends the parsed server id, and
 * any other operation sends nothing. Errors send a code 4 TripSnapshot without reason text, and
 * some 422 messages are mapped to local codes.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.feed.model.ObjectIntPair;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;

class UpdateTripResponse extends Observable implements ResponseListener {
    /**
     * information about operation type.
     */
    private Operation operation = Operation.NONE;

    @Override
    public void onOperation(Operation a_operation) {
        operation = a_operation;
    }

    @Override
    public void onData(InputStream a_response) {
        if (operation == Operation.UPDATE_TRIP) {
            setChanged();
            notifyObservers(new CommandMessage(1, new ObjectIntPair(operation, 0)));
        } else if (operation == Operation.GET_SERVER_ID) {
            TripSummary trip = new ResponseParser(a_response).parseFirstTrip();
            setChanged();
            // Sends the first parsed trip's getServerId(), or 0 when no trip was parsed.
            notifyObservers(new CommandMessage(1, new ObjectIntPair(operation, trip != null ? trip.getServerId() : 0)));
        }
    }

    @Override
    public void onErrors(int a_code, List<String> a_errors) {
        String reason = a_errors.get(0);
        Logger.logDebug("a_code: " + a_code + ", reason: " + reason);
        int error_code = a_code;
        // Only a 422 is remapped. A reason containing "trip_id must be unique" gives -7, and
        // either of the two other listed messages gives -8. Any other 422, or any other code such
        // as 500, is passed on unchanged.
        if (a_code == 422) {
            if (reason.contains("trip_id must be unique")) {
                error_code = -7;
            } else if (reason.contains("driver id doesn't match to current user") || reason.contains("Unixtime täytyy olla suurempi kuin 0")) {
                error_code = -8;
            }
        }
        setChanged();
        notifyObservers(new CommandMessage(4,
                new TripSnapshot(operation, error_code, 0, null)));
    }

}
