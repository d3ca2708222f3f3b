/*
 * Turns a recent-trips reply into a RecentTripList for observers. An error becomes a TripSnapshot
 * holding the operation, the HTTP code and the first error text. Each outcome sends one
 * CommandMessage: code 3 for data and code 4 for errors.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.feed.model.RecentTripList;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.trip.RecentTripData;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;

class RecentTripsObserver extends Observable implements ResponseListener {
    private Operation operation = Operation.NONE;

    @Override
    public void onOperation(Operation a_operation) {
        operation = a_operation;
    }

    @Override
    public void onData(InputStream a_response) {
        List<RecentTripData> trips = new ResponseParser(a_response).parseRecentTrips();
        setChanged();
        notifyObservers(new CommandMessage(3, new RecentTripList(trips)));
    }

    @Override
    public void onErrors(int a_code, List<String> a_errors) {
        // Expects at least one error message, because an empty list makes get(0) throw before any
        // observer hears of it.
        String reason = a_errors.get(0);
        Logger.logDebug("a_code: " + a_code + ", reason: " + reason);
        setChanged();
        notifyObservers(new CommandMessage(4, new TripSnapshot(operation, a_code, 0, reason)));
    }
}
