/*
 * Parses a server response into a list of fuelling records and sends it to observers as command 1
 * wrapped in a FuellingDataList. A server error sends command 4 with the first reason text.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.feed.model.FuellingDataList;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Observable;

class RecentFuellingCallback extends Observable implements ResponseListener {

    /**
     * Has no default, so it stays null unless onOperation is called first.
     */
    private Operation requestType;

    @Override
    public void onOperation(Operation a_type) {
        requestType = a_type;
    }

    @Override
    public void onData(InputStream a_data) {
        final ResponseParser parser = new ResponseParser(a_data);
        final List<FuellingData> result = parser.parseFuellings();

        setChanged();
        notifyObservers(new CommandMessage(1, new FuellingDataList(result)));
    }

    @Override
    public void onErrors(int a_code, List<String> a_reason) {
        // Assumes the reason list has at least one entry.
        final String reason = a_reason.get(0);
        Logger.logDebug("a_code: " + a_code + ", reason: " + reason);

        setChanged();
        notifyObservers(new CommandMessage(4, new TripSnapshot(requestType, a_code, 0, reason)));
    }
}
