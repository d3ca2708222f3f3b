/*
 * Asks the server for the latest trips and relays the parsed result from a fresh
 * RecentTripsObserver to this request's observers through update.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;

import java.util.Observable;
import java.util.Observer;

/**
 * This class request list of last used trips from server.
 */
public class RecentTripsRequest extends ApiClient implements Observer {
    
    public RecentTripsRequest() {
        super(ServiceBinder.getInstance());
    }

    public boolean getLatestTrips(String a_dateFrom, int a_quantity) {
        RecentTripsObserver observer = new RecentTripsObserver();
        observer.onOperation(Operation.GET_RECENT_TRIPS);
        observer.addObserver(this);
        // The query is built by plain concatenation, so a_quantity 5 and a_dateFrom "1400" give
        // /get_latest_trips?count=5&ux_max=1400. get's boolean result goes back to the caller.
        return get("/get_latest_trips?count=" + a_quantity + "&ux_max=" + a_dateFrom, observer, true);        
    }

    @Override
    public void update(Observable x, Object data) {
        setChanged();
        notifyObservers(data);
    }
}
